/*
 * Common base for the app's activities. onCreate applies the no-title and portrait flags before
 * super.onCreate and always sets the welcome layout, which subclasses can replace. The network
 * helpers read the active network from ConnectivityManager and store the result in the static
 * CHECKNET, which every activity shares. CheckNetwork also offers the system settings screen when
 * no network is found. onCallBack is the default AsyncHttpRequest listener and only logs the
 * result.
 */
package com.veltanor.gamefile.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.bean.HttpResult;
import com.veltanor.gamefile.util.AsyncHttpRequest;

public class BaseActivity extends Activity implements AsyncHttpRequest.HttpRequestListener{
	
	private static final String TAG="BaseActivity";
	/**上次检查时网络是否可用*/
	public static  boolean CHECKNET=true;
	/**是否关闭标题*/
	protected boolean isCloseTitle = true;
	/**是否竖屏*/
	protected boolean IS_ORIENTATION_PORTRAIT = true;
	//网络状态
	boolean bool_net;
	/**
	 * Subclasses that want a title bar or another orientation must change isCloseTitle or
	 * IS_ORIENTATION_PORTRAIT before calling this, because both are read at the start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 隐藏标题
		if(isCloseTitle){
			// Window features must be requested before any content is set, so this comes before
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// 竖屏
		if (IS_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}
	/**
	 * 检查当前网络是否可用
	 * @return
	 */
	public boolean CheckNetwork() {
		 // Reset first so that having no active network gives false.
		 bool_net = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getActiveNetworkInfo returns null when nothing is connected, so it is checked before it
		// is dereferenced.
		if(connectivityManager.getActiveNetworkInfo()!=null){
			bool_net = connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		CHECKNET=bool_net;
		// When the result is false, a toast and a dialog appear together; the positive button
		// opens the system settings screen.
		if (bool_net ==false) {
			Toast.makeText(this, "没有网络，请检查您的网络状态", Toast.LENGTH_SHORT).show();
			new AlertDialog.Builder(BaseActivity.this)
			.setTitle("网络状态")
			.setMessage("设置网络状态")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					dialog.cancel();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					 dialog.cancel();
				}
			})
			.create()
			.show();
		}
		
		return bool_net;
	}
	/**
	 * Does the same check and CHECKNET update as CheckNetwork but shows no toast or dialog.
	 */
	public boolean CheckNetworktomain() {
		 bool_net = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager.getActiveNetworkInfo()!=null){
			bool_net = connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		CHECKNET=bool_net;
		return bool_net;
	}
	/**
	 * Returns true only when an active network exists and its type is Wi-Fi; mobile data or no
	 * network gives false.
	 */
	protected static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	/**
	 * 启动指定的Activity
	 * @param className
	 */
	protected void openAnimActivity(Class<?> className){
		// Uses a plain explicit intent with no extras or flags.
		Intent intent = new Intent(this,className);
		startActivity(intent);
	}

	@Override
	public void onCallBack(HttpResult result) {
		// Logs four fields at error level and does nothing else; result must be non-null, and
		// subclasses override this to act on it.
		Log.e(TAG ,"result.code--->" + result.getCode());
		Log.e(TAG ,"result.url--->" + result.getUrl());
		Log.e(TAG ,"result.data--->" + result.getData());
		Log.e(TAG ,"result.nickName--->" + result.getNickName());
		
	}
	
}
