/*
 * Adapts a caller-supplied list of AppInfo to a ListView, drawing each row from list_item with the
 * app's icon and name. The list is kept by reference, not copied, so later changes to it show up
 * after the owner notifies the adapter.
 */
package com.veltanor.gamefile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.bean.AppInfo;

import java.util.ArrayList;

/**
 * 应用列表：图标和名称
 */
public class LocalAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AppInfo> appList;

	public LocalAdapter(Context context, ArrayList<AppInfo> appList) {
		this.context = context;
		this.appList = appList;
	}

	@Override
	public int getCount() {
		// Reads the live list, so the row count follows whatever the caller has put in it.
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its position, which is what Phone.clickItem passes to
		// performItemClick.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused and only a fresh one is inflated; ListViewUtil passes null, so
		// it inflates every row it measures.
		if (convertView == null) {
			// Inflating with a null parent means the list_item root's layout_ attributes are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
		}
		AppInfo appInfo = appList.get(position);
		((ImageView) convertView.findViewById(R.id.img_icon)).setImageDrawable(appInfo.getAppIcon());
		((TextView) convertView.findViewById(R.id.txt_gamename)).setText(appInfo.getAppName());
		return convertView;
	}
}
