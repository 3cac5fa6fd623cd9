/*
 * Shows the start screen of the game-save app: a user header, the games whose saves the server
 * holds, the installed apps not yet saved, and a delayed update check. onCreate reads the login
 * state off the main thread and passes the result to mHandler. When logged in, mHandler posts the
 * user id to Constant.saveGameInfo; when logged out, it lists installed apps only. The server
 * reply arrives in onCallBack, which fills listAppInfo and trims the static appList. showProgress,
 * showWifi and showList switch between three panels, and a back press must be repeated within 3000
 * ms to leave the app.
 */
package com.veltanor.gamefile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.activity.base.BaseActivity;
import com.veltanor.gamefile.adapter.LocalAdapter;
import com.veltanor.gamefile.adapter.MainFileAdapter;
import com.veltanor.gamefile.bean.AppInfo;
import com.veltanor.gamefile.bean.HttpResult;
import com.veltanor.gamefile.bean.SaveConstant;
import com.veltanor.gamefile.entity.xml.UpdateHandler;
import com.veltanor.gamefile.util.AsyncHttpRequest;
import com.veltanor.gamefile.util.Constant;
import com.veltanor.gamefile.util.FileHelp;
import com.veltanor.gamefile.util.ImageUtil;
import com.veltanor.gamefile.util.ListViewUtil;
import com.veltanor.gamefile.util.XmlUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static handle to the latest instance, set in onCreate and used as the Context for preference
	 * reads and writes.
	 */
	static MainActivity context = null;
	private LinearLayout linear_login, linear_no_login;
	/**
	 * Time in milliseconds at which the last logged-in save-list request was sent by mHandler.
	 */
	public static Long sLong;
	private SaveConstant saveConstant = new SaveConstant();
	AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
	private String id, name, update;
	private TextView txt_user, txt_flog1, txt_flog2;
	private ImageView img_user;
	private ListView list_flog1, list_flog2, nologin_list_flog1;
	/**
	 * Static, so it is shared by every instance; localApp refills it and onCallBack removes the
	 * games that already have saves, leaving the unsaved count shown in txt_flog2.
	 */
	public static ArrayList<AppInfo> appList = new ArrayList<AppInfo>();// 手机中存在的apk
	/**
	 * Parsed from the "totle" field of the last "info" entry; it keeps the previous value when a
	 * reply has no "info" entries.
	 */
	private int n;// 存档记录个数
	private LinearLayout linear_user, linear_prompt, linear_list,
			linear_progress, linear_nofile;
	private TextView refresh, setting;
	/**
	 * Holds only server-listed games that are also installed; row positions in list_flog1 index
	 * straight into it.
	 */
	private ArrayList<AppInfo> listAppInfo;// 存档
	private Thread mThread;
	private String version;
	/**
	 * Receives the parsed update feed as message 2 from XmlUtils.readNetFile.
	 */
	Handler mUHandler;
	private MainFileAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		init();
		// A new activity instance starts with a null field, so this normally just allocates the
		// list.
		if (listAppInfo == null) {
			listAppInfo = new ArrayList<AppInfo>();
		} else {
			listAppInfo.clear();
		}
		// Clears entries left in the static list by an earlier instance of this screen.
		if (appList.size() > 0) {
			appList.clear();
		}
		showProgress();
		// Preferences are read on a worker thread, so readLogin reports back through mHandler,
		// which touches the views on the main thread.
		Thread loginThread = new Thread(readLogin);
		loginThread.start();
		// 检测更新没有被点击
		update = saveConstant.getPreference(context, "gamefile", "update",
				Constant.PREF_TYPE_STRING).toString();
		// 根据保存值显示
		if (!"1".equals(update)) {
			// Runs unless the stored "update" preference is "1"; onKeyDown writes "0" on exit, so
			// the next launch checks again. mUHandler is assigned after this thread starts, and
			// the thread reads it only after its 3000 ms sleep.
			updateEdition();
			// 接收版本更新
			mUHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The 2 matches the message code passed to readNetFile in updateEdition.
					if (msg.what == 2) {
						if (UpdateHandler.updateBean != null
								&& UpdateHandler.updateBean.getVersion() != null) {
							try {
								// Versions are compared as dot-stripped integers, e.g. local
								// "1.2.3" becomes 123 and server "1.3.0" becomes 130; 123 < 130
								// opens UpgradeDialog. A null or non-numeric version throws, is
								// swallowed, and no dialog appears.
								String s = UpdateHandler.updateBean
										.getVersion().replace(".", "");
								if (Integer.parseInt(version) < Integer
										.parseInt(s)) {
									new UpgradeDialog(MainActivity.this,
											R.style.ContentOverlay).show();
								}
							} catch (Exception e) {
							}
						}
					}
				}

			};

		}
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		linear_login = (LinearLayout) findViewById(R.id.linear_login);
		linear_no_login = (LinearLayout) findViewById(R.id.linear_no_login);
		linear_user = (LinearLayout) findViewById(R.id.linear_user);
		linear_user.setOnClickListener(this);
		txt_user = (TextView) findViewById(R.id.txt_user);
		img_user = (ImageView) findViewById(R.id.img_user);
		linear_prompt = (LinearLayout) findViewById(R.id.linear_prompt);
		linear_list = (LinearLayout) findViewById(R.id.linear_list);
		linear_progress = (LinearLayout) findViewById(R.id.linear_progress);
		linear_nofile = (LinearLayout) findViewById(R.id.linear_nofile);
		list_flog1 = (ListView) findViewById(R.id.list_flog1);
		list_flog2 = (ListView) findViewById(R.id.list_flog2);
		nologin_list_flog1 = (ListView) findViewById(R.id.nologin_list_flog1);
		refresh = (TextView) findViewById(R.id.refresh);
		setting = (TextView) findViewById(R.id.setting);
		refresh.setOnClickListener(this);
		setting.setOnClickListener(this);
		txt_flog1 = (TextView) findViewById(R.id.txt_flog1);
		txt_flog2 = (TextView) findViewById(R.id.txt_flog2);
		// Saved games open FileDetailsActivity with gameId and fileCount as well; this screen is
		// finished, so returning needs a new launch.
		list_flog1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long id) {
				Intent intent = new Intent(MainActivity.this,
						FileDetailsActivity.class);
				intent.putExtra("gameId", listAppInfo.get(position)
						.getGameId());
				intent.putExtra(
						"appIcon",
						ImageUtil.drawableToBitmap(listAppInfo.get(position)
								.getAppIcon()));
				intent.putExtra("appName", listAppInfo.get(position)
						.getAppName());
				intent.putExtra("versionName", listAppInfo.get(position)
						.getVersionName());
				intent.putExtra("packageName", listAppInfo.get(position)
						.getPackageName());
				intent.putExtra("fileCount", listAppInfo.get(position)
						.getFileCount());
				startActivity(intent);
				finish();
			}
		});
		// Unsaved apps pass no gameId or fileCount, only the installed app's details from the
		// static appList.
		list_flog2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				Intent intent = new Intent(MainActivity.this,
						FileDetailsActivity.class);
				intent.putExtra("appIcon", ImageUtil.drawableToBitmap(
						appList.get(position).getAppIcon()));
				intent.putExtra("appName", appList.get(position).getAppName());
				intent.putExtra("versionName", appList.get(position)
						.getVersionName());
				intent.putExtra("packageName", appList.get(position)
						.getPackageName());
				startActivity(intent);
				finish();
			}
		});
		// Used in the logged-out layout, where localApp binds appList to this list.
		nologin_list_flog1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				Intent intent = new Intent(MainActivity.this,
						FileDetailsActivity.class);
				intent.putExtra(
						"appIcon",
						ImageUtil.drawableToBitmap(appList.get(position)
								.getAppIcon()));
				intent.putExtra("appName", appList.get(position).getAppName());
				intent.putExtra("packageName", appList.get(position)
						.getPackageName());
				intent.putExtra("versionName", appList.get(position)
						.getVersionName());
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.linear_user:
				// Same logged-out test as readLogin: a null, empty or "1" id counts as no user.
				if (id == null || "".equals(id) || "1".equals(id)) {
					Intent intent = new Intent(this, LoginActivity.class);
					// Page "1" is stored in Constant.PAGE and also sent as the "page" extra to
					// LoginActivity.
					Constant.PAGE = "1";
					intent.putExtra("page", Constant.PAGE);
					startActivity(intent);
				} else {
					exitDialog();
				}
				break;
			case R.id.refresh:
				showProgress();
				// A fresh list is needed because onCallBack only appends to listAppInfo.
				listAppInfo = new ArrayList<AppInfo>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("UserId", id));
				// The reply is delivered later to onCallBack.
				asyncHttpRequest.sendPost(Constant.saveGameInfo, params);
				break;
			case R.id.setting:
				startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				break;
		}
	}

	@Override
	public void onCallBack(HttpResult result) {
		// A null result leaves the progress panel showing.
		if (result == null) {
			return;
		}
		// A missing body shows the prompt panel; the toast appears only when a non-Wi-Fi network
		// is active.
		if (result.getData() == null) {
			showWifi();
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMan.getActiveNetworkInfo() != null) {
				if (conMan.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
					Toast.makeText(this, "网络不稳定，获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (result.getData() != null) {
			try {
				JSONObject jsonObjectA = new JSONObject(result.getData());
				JSONArray arrayJson1 = jsonObjectA.getJSONArray("info");
				// Each entry overwrites n, so only the last "totle" value counts; a non-numeric
				// value throws NumberFormatException, which this catch does not cover.
				for (int i = 0; i < arrayJson1.length(); i++) {
					JSONObject tempJson = arrayJson1.optJSONObject(i);
					AppInfo appInfo = new AppInfo();
					appInfo.setCount(tempJson.getString("totle"));
					n = Integer.parseInt(appInfo.getCount());
				}
				// With n at 0 the "list" array is not read and listAppInfo keeps its current
				// entries.
				if (n > 0) {
					txt_flog1.setText("已存档(" + n + ")");
					JSONArray arrayJson2 = jsonObjectA.getJSONArray("list");
					for (int i = 0; i < arrayJson2.length(); i++) {
						JSONObject tempJson = arrayJson2.optJSONObject(i);
						AppInfo appInfo = new AppInfo();
						appInfo.setGameId(tempJson.getString("game_id"));
						appInfo.setAppName(tempJson.getString("game_name"));
						appInfo.setPackageName(tempJson
								.getString("game_package"));
						appInfo.setVersionName(tempJson
								.getString("game_version"));
						appInfo.setFileCount(tempJson.getString("file_count"));
						// Each server entry is matched against the installed packages by package
						// name; entries for apps not installed are dropped, and a match also
						// supplies the icon.
						List<PackageInfo> packages = getPackageManager()
								.getInstalledPackages(0);
						for (int j = 0; j < packages.size(); j++) {
							PackageInfo packageInfo = packages.get(j);
							AppInfo tmpInfo = new AppInfo();
							tmpInfo.setAppName(packageInfo.applicationInfo
									.loadLabel(getPackageManager()).toString());
							tmpInfo.setPackageName(packageInfo.packageName);
							tmpInfo.setVersionName(packageInfo.versionName);
							tmpInfo.setVersionCode(packageInfo.versionCode);
							tmpInfo.setAppIcon(packageInfo.applicationInfo
									.loadIcon(getPackageManager()));
							if (appInfo.getPackageName().equals(
									tmpInfo.getPackageName())) {
								appInfo.setAppIcon(tmpInfo.getAppIcon());
								listAppInfo.add(appInfo);
							}
						}
					}
					adapter = new MainFileAdapter(this, listAppInfo);
					list_flog1.setAdapter(adapter);
					ListViewUtil.setListViewHeightBasedOnChildren(list_flog1);
				}
				// Saved games are taken out of appList so list_flog2 shows only unsaved ones.
				if (listAppInfo.size() > 0) {
					linear_nofile.setVisibility(View.GONE);
					list_flog1.setVisibility(View.VISIBLE);
					for (int i = 0; i < listAppInfo.size(); i++) {
						for (int j = 0; j < appList.size(); j++) {
							if (appList.get(j).getPackageName()
									.equals(listAppInfo.get(i).getPackageName())) {
								appList.remove(j);
							}
						}
					}
					txt_flog2.setText("未存档(" + appList.size() + ")");
					LocalAdapter appAdapter = new LocalAdapter(this, appList);
					if (list_flog2 != null) {
						list_flog2.setAdapter(appAdapter);
						ListViewUtil
								.setListViewHeightBasedOnChildren(list_flog2);
					}
				} else {
					// No installed saved game: the no-file panel shows and localApp rebinds
					// list_flog2 with a fresh scan.
					txt_flog2.setText("未存档(" + appList.size() + ")");
					linear_nofile.setVisibility(View.VISIBLE);
					list_flog1.setVisibility(View.GONE);
					localApp(list_flog2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Also runs after a JSONException, so the list panel shows whatever was bound before
			// the failure.
			showList();
		}
		super.onCallBack(result);
	}

	/**
	 * 加载数据时显示进度
	 */
	public void showProgress() {
		linear_progress.setVisibility(View.VISIBLE);
		linear_prompt.setVisibility(View.GONE);
		linear_list.setVisibility(View.GONE);
	}

	/**
	 * 网络断开或获取数据失败时显示
	 */
	public void showWifi() {
		linear_prompt.setVisibility(View.VISIBLE);
		linear_progress.setVisibility(View.GONE);
		linear_list.setVisibility(View.GONE);
	}

	/**
	 * 数据获取成功后显示
	 */
	public void showList() {
		linear_list.setVisibility(View.VISIBLE);
		linear_prompt.setVisibility(View.GONE);
		linear_progress.setVisibility(View.GONE);
	}

	/**
	 * Loads the stored id and name; a null, empty or "1" value in either sends message 1 (logged
	 * out), otherwise message 0.
	 */
	private Runnable readLogin = new Runnable() {
		@Override
		public void run() {
			id = saveConstant.getPreference(MainActivity.this, "gamefile", "id",
					Constant.PREF_TYPE_STRING)
					.toString();
			name = saveConstant.getPreference(MainActivity.this, "gamefile",
					"name",
					Constant.PREF_TYPE_STRING)
					.toString();
			if (id == null || "".equals(id) || "1".equals(id)
					|| name == null || "".equals(name) || "1".equals(name)) {
				mHandler.sendEmptyMessage(1);
			} else {
				mHandler.sendEmptyMessage(0);
			}

		}

	};
	/**
	 * Created on the main thread, so its messages from readLogin are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					linear_login.setVisibility(View.VISIBLE);
					linear_no_login.setVisibility(View.GONE);
					txt_user.setText(name);
					Bitmap bmp1 = BitmapFactory.decodeResource(getResources(),
							R.drawable.user_login);
					img_user.setImageBitmap(bmp1);
					localApp(list_flog2);
					if (CheckNetworktomain()) {
						// The save list is requested only with a network; otherwise the prompt
						// panel replaces the progress panel.
						sLong = System.currentTimeMillis();
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("UserId", id));
						asyncHttpRequest.sendPost(Constant.saveGameInfo, params);
					} else {
						linear_progress.setVisibility(View.GONE);
						showWifi();
					}
					break;
				case 1:
					linear_login.setVisibility(View.GONE);
					linear_no_login.setVisibility(View.VISIBLE);
					txt_user.setText("未登录  游戏列表");
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.no_user_longin);
					img_user.setImageBitmap(bmp);
					linear_progress.setVisibility(View.GONE);
					// Logged-out users get no server request, only the local app list.
					localApp(nologin_list_flog1);
					break;
			}

		}
	};

	/**
	 * 更新
	 */
	public void updateEdition() {
		if (mThread != null) {
			Thread.currentThread().interrupt();
		}
		// CHECKNET comes from BaseActivity; when it is false, no update check runs.
		if (CHECKNET) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The sleep delays the check by 3 seconds; an interrupt here lands in the
						// catch and skips the check.
						Thread.sleep(3000);
						version = FileHelp.getVersion(MainActivity.this).replace(
								".", "");
						Log.i("chen", "version= " + version);
						// The feed is read with mUHandler as the target, and message 2 reports
						// completion.
						new XmlUtils().readNetFile(
								"http://update-server.example:12306/update/",
								"UpdateHandler", mUHandler, 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mThread.start();
		}
	}

	/**
	 * 本地手机中应用
	 */
	private void localApp(ListView listView) {
		// Rebuilds the static appList from installed packages, then binds it to the given list; a
		// null listView only refreshes the data.
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		appList.clear();
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			AppInfo tmpInfo = new AppInfo();
			tmpInfo.setAppName(packageInfo.applicationInfo.loadLabel(
					getPackageManager()).toString());
			tmpInfo.setPackageName(packageInfo.packageName);
			tmpInfo.setVersionName(packageInfo.versionName);
			tmpInfo.setVersionCode(packageInfo.versionCode);
			tmpInfo.setAppIcon(packageInfo.applicationInfo
					.loadIcon(getPackageManager()));
			// Keeps apps without the FLAG_SYSTEM bit, so preinstalled system packages are left
			// out.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// 过滤掉自己的程序
				if (!tmpInfo.getPackageName().equals("com.veltanor.gamefile")) {
					appList.add(tmpInfo);
				}
			}
		}
		LocalAdapter appAdapter = new LocalAdapter(MainActivity.this, appList);
		if (listView != null) {
			listView.setAdapter(appAdapter);
			ListViewUtil.setListViewHeightBasedOnChildren(listView);
		}
	}

	/**
	 * Confirms logout; only the positive button changes state.
	 */
	private void exitDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.exit_title))
				.setMessage(getResources().getString(R.string.exit_txt))
				.setPositiveButton(getResources().getString(R.string.common_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								CookieSyncManager.createInstance(MainActivity.this);
								CookieManager cookieManager = CookieManager.getInstance();
								cookieManager.removeAllCookie();
								saveConstant.clearUserInfo(MainActivity.this);
								// Clearing id makes the next header tap open LoginActivity,
								// because onClick treats a null id as logged out.
								id = null;

								linear_login.setVisibility(View.GONE);
								linear_no_login.setVisibility(View.VISIBLE);
								txt_user.setText("未登录  游戏列表");
								Bitmap bmp = BitmapFactory.decodeResource(
										getResources(), R.drawable.no_user_longin);
								img_user.setImageBitmap(bmp);
								// The logged-out list is rebuilt, matching case 1 of mHandler.
								localApp(nologin_list_flog1);
							}
						})
				.setNeutralButton(getResources().getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * isExit marks the first back press. A timer task, scheduled at each first press, clears it after
	 * 3000 ms, so a second press only exits within that window.
	 */
	private static Boolean isExit = false;
	// One timer thread for every instance of this screen.
	static Timer tExit = new Timer();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A first press only arms the flag; the scheduled task clears it 3000 ms later.
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出游戏存档", Toast.LENGTH_SHORT).show();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 3000);
			} else {
				// Writing "0" to the update preference makes the next onCreate run the update
				// check.
				Constant.UPDATE_VALUE = "0";
				saveConstant.setPreference(context, "gamefile", "update",
						Constant.UPDATE_VALUE);
				finish();
				// System.exit ends the whole process after finish.
				System.exit(0);
			}
			// super.onKeyDown is never called, so the default key handling from it does not run;
			// false is returned for every key.
			return false;
		}

		return false;

	}

	/**
	 * 友盟统计
	 */
	@Override
	public void onResume() {
		// MobclickAgent.onResume and onPause are called in the matching lifecycle methods of this
		// screen.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
