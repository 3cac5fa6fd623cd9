/*
 * Adapter for games that already have saves. It adds nothing to LocalAdapter, so its rows show the
 * icon and name the same way.
 */
package com.veltanor.gamefile.adapter;

import android.content.Context;

import com.veltanor.gamefile.bean.AppInfo;

import java.util.ArrayList;

/**
 * 已存档的游戏列表
 */
public class MainFileAdapter extends LocalAdapter {

	public MainFileAdapter(Context context, ArrayList<AppInfo> appList) {
		super(context, appList);
	}
}
