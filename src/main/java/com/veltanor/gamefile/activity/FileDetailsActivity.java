/*
 * Lists the logged-in user's saved-data backups for one game, and backs up that game's private
 * data through root shell commands: it copies the data, zips it, keeps a copy on external storage
 * and uploads it. init reads the intent extras and the stored user id, then posts a list request;
 * the reply arrives in onCallBack, which parses the JSON into FileInfo rows and compares each row
 * with local copies by MD5. A backup runs on a worker thread, first savefile and then
 * uploadtoServer, and reports each stage to the main-thread Handler _hHandler as an integer code.
 * That code drives the progress bars and the retry button. The static flag tells a delete reply
 * (2) apart from a list reply (1), and the static uid, gameId and game_id let the static
 * deleteDialog build its requests.
 */
package com.veltanor.gamefile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.activity.base.BaseActivity;
import com.veltanor.gamefile.adapter.FileListAdapter;
import com.veltanor.gamefile.bean.AppInfo;
import com.veltanor.gamefile.bean.FileInfo;
import com.veltanor.gamefile.bean.HttpResult;
import com.veltanor.gamefile.bean.SaveConstant;
import com.veltanor.gamefile.util.AsyncHttpRequest;
import com.veltanor.gamefile.util.Constant;
import com.veltanor.gamefile.util.FileHelp;
import com.veltanor.gamefile.util.RootCmd;
import com.veltanor.gamefile.util.UploadHttpRequester;
import com.veltanor.gamefile.util.XZip;
import com.stericson.RootTools.RootTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "FileDetailsActivity";
	/**
	 * Static reference to the current instance, set in onCreate; the handler uses it as the
	 * Context for the centred toast and for the root permission dialog.
	 */
	static FileDetailsActivity context = null;
	private FileListAdapter fileAdapter;
	private ImageView img_icon;
	private Bitmap bitmap;
	private TextView txt_name, txt_version, txt_folg, app_name;
	private LinearLayout btn_file;
	private String appName, versionName, packageName;
	/**
	 * Game id from the intent; it is static so the static deleteDialog can read it, and it falls
	 * back to game_id when null.
	 */
	private static String gameId;
	private LinearLayout linear_back;
	/**
	 * 1 means the next reply that carries data is a save list; deleteDialog sets 2 so the next
	 * reply is read as the delete outcome, and onCallBack resets it to 1.
	 */
	private static int flag = 1;
	/**
	 * Holds the last "totle" value parsed in onCallBack; a value above zero means the list is
	 * parsed and shown.
	 */
	private float totalCount;
	/**
	 * Static so the static deleteDialog can show the list spinner while the delete and refresh
	 * requests run.
	 */
	private static LinearLayout linear_progress;// ListView progress
	private LinearLayout linear_file,
			in_file_process, edit_file_process; // ListView showprogress
	private FrameLayout frame_login_file;
	private ImageView img_login;
	private ArrayList<FileInfo> list;
	/**
	 * User id read from the "gamefile" preference; empty counts as not logged in, and onClick also
	 * refuses to back up when it equals "1".
	 */
	private static String uid;
	private ListView list_file;// stotrg fileinfo
	private EditText edit_intro, edt_name; // 备注和标题
	private String fileId, fileName, fileDescribe, count, fileDownUrl;// 标题，备注,文件id,下载路径
	private Button ibtn_ok, ibtn_cancel, proCannel;
	private ProgressBar progress_1, progress_2, progress_3, progress_4,
			progress_all;
	private TextView txt_progress;
	private SaveConstant saveConstant = new SaveConstant();
	private AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);

	private ImageView img_1, img_2, img_3, img_4;
	/**
	 * Written by the background thread started in onCreate; until that thread finishes it stays
	 * false, so an early tap on the backup button shows the permission dialog.
	 */
	public static Boolean isRoot = false;
	Thread sThread;
	/**
	 * Length limits checked by the two text watchers: 10 characters for the title and 20 for the
	 * description.
	 */
	int editLength1 = 10, editLength2 = 20;// 设置可输入的字符数

	/**
	 * Set by savefile and read by uploadtoServer, which deletes localDir + dateString + ".zip"
	 * when the server rejects the upload.
	 */
	private String localDir, dateString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras must be read before init, because init fills the header from them and uses gameId
		// and count to decide whether to request the list.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_details);
		// 绑定值
		Intent intent = getIntent();
		context = this;
		bitmap = intent.getParcelableExtra("appIcon");
		appName = intent.getStringExtra("appName");
		versionName = intent.getStringExtra("versionName");
		packageName = intent.getStringExtra("packageName");
		gameId = intent.getStringExtra("gameId");
		count = intent.getStringExtra("fileCount");

		init(); // 初始化定义控件
		Log.i("yong", "appName= " + appName + " versionName= " + versionName
				+ " packageName= " + packageName);
		// 检查是否有Root权限
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The root check runs off the UI thread, so the screen is drawn without waiting
				// for it; onClick reads the result later.
				isRoot = isRoot();
			}
		}).start();

	}

	/**
	 * 初始化控件
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		// Binds the views, fills the game header and picks the first panel: showLinear when no
		// user id is stored, a list request when gameId, count and the network are all present,
		// otherwise showFrame.
		txt_progress = (TextView) findViewById(R.id.tv_progress);
		progress_all = (ProgressBar) findViewById(R.id.progress_all);
		progress_1 = (ProgressBar) findViewById(R.id.pro_gress1);
		progress_2 = (ProgressBar) findViewById(R.id.pro_gress2);
		progress_3 = (ProgressBar) findViewById(R.id.pro_gress3);
		progress_4 = (ProgressBar) findViewById(R.id.pro_gress4);
		img_1 = (ImageView) findViewById(R.id.img_1);
		img_2 = (ImageView) findViewById(R.id.img_2);
		img_3 = (ImageView) findViewById(R.id.img_3);
		img_4 = (ImageView) findViewById(R.id.img_4);
		proCannel = (Button) findViewById(R.id.proCannel);
		proCannel.setVisibility(View.GONE);
		frame_login_file = (FrameLayout) findViewById(R.id.frame_login_file);
		linear_file = (LinearLayout) findViewById(R.id.linear_file);
		list_file = (ListView) findViewById(R.id.list_file);
		in_file_process = (LinearLayout) findViewById(R.id.in_file_process);
		edit_file_process = (LinearLayout) findViewById(R.id.edit_file_process);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_version = (TextView) findViewById(R.id.txt_version);
		txt_folg = (TextView) findViewById(R.id.txt_folg);
		btn_file = (LinearLayout) findViewById(R.id.btn_file);
		img_login = (ImageView) findViewById(R.id.img_login);
		linear_back = (LinearLayout) findViewById(R.id.linear_back);
		linear_progress = (LinearLayout) findViewById(R.id.linear_progress);
		app_name = (TextView) findViewById(R.id.app_name);
		app_name.setText(appName + "存档列表");

		img_icon.setImageBitmap(bitmap);
		txt_name.setText(appName);
		txt_version.setText(versionName);
		// A null fileCount extra means the caller passed no save count for this game, so the label
		// shows that nothing is saved.
		if (count != null) {
			txt_folg.setText(count + "个存档");
		} else {
			txt_folg.setText("未存档");
		}
		btn_file.setOnClickListener(this);
		img_login.setOnClickListener(this);
		linear_back.setOnClickListener(this);
		img_icon.setOnClickListener(this);

		uid = saveConstant.getPreference(this, "gamefile", "id", Constant.PREF_TYPE_STRING).toString();

		if (uid != null && !"".equals(uid)) {
			// The list is requested only when the caller supplied a save count; without one the
			// empty frame is shown even if the server holds saves.
			if (gameId != null && count != null && CheckNetwork()) {
				linear_progress.setVisibility(View.VISIBLE);
				flag = 1;
				// A fresh list must exist before the request, because onCallBack clears and fills
				// it and the adapter is built on it.
				list = new ArrayList<FileInfo>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("UserId", uid));
				params.add(new BasicNameValuePair("GameId", gameId));
				asyncHttpRequest.sendPost(Constant.gameListInfo, params);

			} else {

				showFrame();
			}
		} else {
			showLinear();
		}

		// A row tap only records the chosen file id and download URL; it starts no download or
		// delete by itself.
		list_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				fileId = list.get(position).fileID;
				fileDownUrl = list.get(position).fileDownurl;
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Back returns to MainActivity and closes this screen; the backup button needs a real user
		// id and a granted root check; the login image opens LoginActivity.
		switch (v.getId()) {
		case R.id.linear_back:
			Intent intent = new Intent(FileDetailsActivity.this,
					MainActivity.class);
			FileDetailsActivity.this.startActivity(intent);
			finish();
			break;
		case R.id.btn_file:
			if (uid != null && !"".equals(uid) && !"1".equals(uid)) {
				if (isRoot) {
					showEditFileProgress();
					showEdit();
				} else {
					// The 4001 code is handled on the main thread, where the handler opens the
					// root permission dialog.
					sendType(_hHandler, 4001);
				}
			} else {
				Toast.makeText(FileDetailsActivity.this, "亲,未登录",
						Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.img_login:
			Intent intent1 = new Intent(FileDetailsActivity.this,
					LoginActivity.class);
			// The shared Constant.PAGE is set to "2" and also sent as the "page" extra to
			// LoginActivity.
			Constant.PAGE = "2";
			intent1.putExtra("page", Constant.PAGE);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	/**
	 * 备份存档标题控件显示
	 */
	public void showEditFileProgress() {
		// The five show methods each hide the other four containers and show exactly one; this one
		// shows the title and description form.
		frame_login_file.setVisibility(View.GONE);
		linear_file.setVisibility(View.GONE);
		list_file.setVisibility(View.GONE);
		in_file_process.setVisibility(View.GONE);
		edit_file_process.setVisibility(View.VISIBLE);
	}

	private void showEdit() {
		// showEdit runs on every backup tap, so this guard keeps the watchers and button listeners
		// from being added more than once.
		if (edt_name != null) {// 监听只注册一次
			return;
		}
		edt_name = (EditText) findViewById(R.id.edit_title);
		edt_name.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the reference passed here; afterTextChanged checks its length against the
				// limit.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				/** 得到光标开始和结束位置 ,超过最大数时不能再输入 */
				selectionStart = edt_name.getSelectionStart();
				selectionEnd = edt_name.getSelectionEnd();
				Log.i("gongbiao1", "" + selectionStart);
				// When the title goes over 10 characters, the character just before the cursor is
				// removed; typing an 11th character at the end with the cursor at 11 deletes the
				// range 10 to 11. The setText call re-enters this watcher, and the shortened text
				// is no longer over the limit, so the nesting stops.
				if (temp.length() > editLength1) {
					Toast.makeText(FileDetailsActivity.this, "存档标题不能超过10个字",
							Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					edt_name.setText(s);
					edt_name.setSelection(tempSelection);// 恢复光标位置
				}
			}
		});
		edit_intro = (EditText) findViewById(R.id.edit_intro);
		edit_intro.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				/** 得到光标开始和结束位置 ,超过最大数时不能再输入 */
				selectionStart = edit_intro.getSelectionStart();
				selectionEnd = edit_intro.getSelectionEnd();
				Log.i("gongbiao1", "" + selectionStart);
				// The same trimming as for the title, applied to the description with a
				// 20-character limit.
				if (temp.length() > editLength2) {
					Toast.makeText(FileDetailsActivity.this, "存档描述不能超过20个字",
							Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					edit_intro.setText(s);
					edit_intro.setSelection(tempSelection);// 恢复光标位置
				}

			}
		});
		ibtn_ok = (Button) findViewById(R.id.idialog_ok);
		ibtn_cancel = (Button) findViewById(R.id.idialog_cancel);
		ibtn_ok.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// After trimming, an empty title becomes "未命名存档" and an empty description becomes
				// "无"; the nested branches reach these defaults in every combination, so savefile
				// never sees empty strings.
				fileName = edt_name.getText().toString().trim();
				fileDescribe = edit_intro.getText().toString().trim();
				if (fileName != null && !"".equals(fileName)) {
					if (fileDescribe != null && !"".equals(fileDescribe)) {
					} else {
						if (fileDescribe == null || "".equals(fileDescribe)) {
							fileDescribe = "无";
						}
						if (fileName == null || "".equals(fileName)) {
							fileName = "未命名存档";
						}
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "未命名存档";
					}
					if (fileDescribe == null || "".equals(fileDescribe)) {
						fileDescribe = "无";
					}
				}
				// The progress panel must be shown before the worker starts, because the worker's
				// first message (5) updates bars inside that panel.
				showFileProgress(); // 进度条

				showProgress();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm.isActive()) {

					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		ibtn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel goes back to the list only when the game came in with a save count;
				// otherwise it shows the empty frame.
				if (gameId != null && count != null) {
					showListView();
				} else {
					showFrame();
				}
			}
		});

	}

	/**
	 * Staging directory for the copy and both zips; savefile makes its paths writable with root
	 * chmod before it uses them.
	 */
	String tmp = "/data/local/tmp/";
	private String jsonStr, inzipMD5, outzipname;
	private long inzipSize;
	/**
	 * -1 means the outer zip has not been built; savefile resets it at the start of each run and
	 * checks it before uploading.
	 */
	private int outzipResult = -1;

	private void showFileProgress() {
		frame_login_file.setVisibility(View.GONE);
		linear_file.setVisibility(View.GONE);
		list_file.setVisibility(View.GONE);
		edit_file_process.setVisibility(View.GONE);
		in_file_process.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		// Each call starts a new worker; the 1001 retry button calls this again to repeat the
		// whole backup.
		Thread workThread = new Thread(new SaveFileTask());
		workThread.start();
	}

	private class SaveFileTask implements Runnable {

		@Override
		public void run() {
			savefile(_hHandler);
		}
	}

	/**
	 * Created on the UI thread, so the worker threads' messages run here on the main thread. Codes
	 * 5, 25, 50, 75 and 100 are progress percentages: each step hides one stage spinner, shows its
	 * tick image and starts the next spinner.
	 */
	Handler _hHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				progress_all.setMax(100);
				progress_all.setProgress(5);
				txt_progress.setText("5%");
				break;
			case 25:
				progress_all.setProgress(25);
				progress_1.setVisibility(View.GONE);
				img_1.setVisibility(View.VISIBLE);
				progress_2.setVisibility(View.VISIBLE);
				txt_progress.setText("25%");
				break;
			case 50:
				progress_all.setProgress(50);
				progress_2.setVisibility(View.GONE);
				img_2.setVisibility(View.VISIBLE);
				progress_3.setVisibility(View.VISIBLE);
				txt_progress.setText("50%");
				break;
			case 75:
				progress_all.setProgress(75);
				progress_3.setVisibility(View.GONE);
				img_3.setVisibility(View.VISIBLE);
				progress_4.setVisibility(View.VISIBLE);
				txt_progress.setText("75%");
				break;
			case 100:
				progress_all.setProgress(100);
				progress_4.setVisibility(View.GONE);
				img_4.setVisibility(View.VISIBLE);
				txt_progress.setText("100%");
				// Blocks the main thread for 200 ms so 100% stays on screen before the panel
				// switches back to the list spinner.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Once the upload succeeds, the form is cleared and the list is requested again
				// with the game_id the upload returned.
				flag = 1;
				edt_name.setText("");
				edit_intro.setText("");
				in_file_process.setVisibility(View.GONE);
				linear_progress.setVisibility(View.VISIBLE);
				list = new ArrayList<FileInfo>();
				if (CheckNetwork()) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("UserId", uid));
					params.add(new BasicNameValuePair("GameId", game_id));
					asyncHttpRequest.sendPost(Constant.gameListInfo, params);
				}
				break;
			// 555 carries toast text under the key "data", as packed by sendMsg.
			case 555:
				Bundle b = msg.getData();
				String megdata = b.getString("data");
				Toast.makeText(FileDetailsActivity.this, megdata,
						Toast.LENGTH_LONG).show();
				break;
			// A local backup failure offers a retry that reruns all of savefile and resets the bar
			// to 0%.
			case 1001:// 本地备份失败情况下的处理
				proCannel.setVisibility(View.VISIBLE);
				proCannel.setText("重试");
				proCannel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						proCannel.setVisibility(View.GONE);
						showProgress();
						progress_all.setProgress(0);
						txt_progress.setText("0%");

					}
				});
				break;
			// Upload failures (1002, 5001, 6001) retry only uploadtoServer, which reuses
			// outzipname and inzipSize from the last savefile run.
			case 1002:// 备份至云端失败情况下的处理
				proCannel.setVisibility(View.VISIBLE);
				proCannel.setText("上传云端失败,点击重新");
				proCannel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						proCannel.setVisibility(View.GONE);
						uploadtoServer();

					}
				});
				break;
			case 3001:
				Toast toast = Toast.makeText(context, "替换成功",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4001: // 没有root的情况
				permissionDialog(context);
				break;
			case 5001: // 云端出现异常
				proCannel.setVisibility(View.VISIBLE);
				proCannel.setText("上传云端失败,后台出现异常,点击重试");
				proCannel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						proCannel.setVisibility(View.GONE);
						uploadtoServer();
					}
				});
				break;
			case 6001: // 不能连接网络的处理
				proCannel.setVisibility(View.VISIBLE);
				proCannel.setText("上传失败,网络异常，设置网络,点击重试");
				proCannel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						proCannel.setVisibility(View.GONE);
						uploadtoServer();

					}
				});
				break;
			default:
				break;
			}
		}
	};

	private static String game_id;

	public void onCallBack(HttpResult result) {

		// A null result is ignored. No data with flag not 2 shows the empty frame; no data with
		// flag 2 reports a failed delete; data with flag 2 reports a successful delete; data with
		// flag 1 is parsed as the save list.
		if (result != null) {
			if ((result.getData() == null) && (flag != 2)) {
				linear_progress.setVisibility(View.GONE);
				showFrame();
				ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if ((cwjManager.getActiveNetworkInfo() != null)
						&& (cwjManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)) {
					Toast.makeText(FileDetailsActivity.this, "网络不稳定，获取数据失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Whichever reply arrives while flag is 2 is taken as the delete result, and the
				// reply after it is parsed as the list.
				if ((result.getData() == null) && (flag == 2)) {
					flag = 1;
					Toast.makeText(FileDetailsActivity.this, "删除失败",
							Toast.LENGTH_LONG).show();
				}

				if ((result.getData() != null) && (flag != 2)) {
					try {
						JSONObject jsonObjectA = new JSONObject(
								result.getData());
						// Each entry of "info" overwrites the count, so the last entry wins; for
						// example info [{"totle":"3"}] gives totalCount 3 and the label "3个存档".
						JSONArray arrayJson1 = jsonObjectA.getJSONArray("info");
						String count = null;
						for (int i = 0; i < arrayJson1.length(); i++) {
							JSONObject tempJson = arrayJson1.optJSONObject(i);
							AppInfo appInfo = new AppInfo();
							appInfo.setCount(tempJson.getString("totle"));
							count = appInfo.getCount();
							totalCount = Integer.parseInt(count);
						}
						txt_folg.setText(((int) totalCount) + "个存档");
						// A count of zero shows the empty frame and leaves the old list and
						// adapter untouched.
						if (totalCount > 0) {

							list.clear();

							JSONArray arrayJson2 = jsonObjectA
									.getJSONArray("list");
							// Every field is read with getString, so a row that lacks any field
							// throws JSONException and the catch below shows the empty frame
							// instead of the list.
							for (int i = 0; i < arrayJson2.length(); i++) {

								// json 提取解析，json字段要写对
								JSONObject tempJson = arrayJson2
										.optJSONObject(i);
								FileInfo fileInfo = new FileInfo();
								fileInfo.fileID = tempJson.getString("file_id");
								fileInfo.fileName = tempJson
										.getString("file_name");
								fileInfo.fileData = tempJson
										.getString("file_date");
								fileInfo.fileSize = tempJson
										.getString("file_size");
								fileInfo.fileDescribe = tempJson
										.getString("file_remark");
								fileInfo.filePackageName = tempJson
										.getString("game_package");
								fileInfo.fileVersion = tempJson
										.getString("game_version");
								fileInfo.fileMD5 = tempJson.getString("file_md5");
								fileInfo.fileDownurl = tempJson.getString("file_downurl");
								
								// The name FileHelp.getFileName derives from the download URL; it
								// is matched against file names in the local backup folder.
								String name = FileHelp.getFileName(fileInfo.fileDownurl);
								String pathString = Constant.getSDPath(this);
						        if ((pathString != null) && (pathString != ""))
						        {
						          MyDebug.d("FileDetailsActivity", "pathString= " + pathString);
						          // The same "<package>#<version>" folder savefile copies into;
						          // for example a path "/sdcard/x/", package "com.a.b" and version
						          // "1.0" give "/sdcard/x/com.a.b#1.0".
						          String localpath = pathString + fileInfo.filePackageName + "#" 
						          + fileInfo.fileVersion;
						          File localFile = new File(localpath);
						          if (!localFile.exists()) {
						            	localFile.mkdirs();
						          }
						          // fileFlog becomes false only when a local file with the same
						          // name has the server's MD5; it becomes true only when the
						          // folder is missing or empty; otherwise it keeps the value
						          // FileInfo gives it.
						          String[] dirNames = FileHelp.getDesList(localpath);
						          if ((localFile.exists()) && (dirNames.length>0)) {
						            for (String dirName : dirNames) {
						            	if(name.equals(dirName)){
						            	  String dirMD5 = FileHelp.getFileMD5(new File(localpath + "/" + dirName));
						            	  MyDebug.d("FileDetailsActivity",localpath + "/" + dirName);
						            	  MyDebug.d("FileDetailsActivity",fileInfo.fileMD5 + " -----> " + dirMD5);
						            	  if(fileInfo.fileMD5.equals(dirMD5)){
						            		  fileInfo.fileFlog = false;
						            		  break;
						            	  }
						            	}
									}
						          } else {
						        	  fileInfo.fileFlog = true;
						          }
						        }

								list.add(fileInfo);
							}

							// The adapter receives _hHandler, so list rows can post message codes
							// to the same handler.
							fileAdapter = new FileListAdapter(this, list,
									_hHandler);
							list_file.setAdapter(fileAdapter);
							linear_progress.setVisibility(View.GONE);
							// Resets the backup progress view, so the next backup starts from 0%.
							progressInit();
							showListView();
						} else {
							linear_progress.setVisibility(View.GONE);
							showFrame();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						linear_progress.setVisibility(View.GONE);
						showFrame();
					}
				} else {
					if (flag == 2) {
						flag = 1;
						Toast.makeText(FileDetailsActivity.this, "删除成功",
								Toast.LENGTH_LONG).show();
					}
				}
				// Passed to the base class for every non-null result except a list failure, which
				// returns early above.
				super.onCallBack(result);
			}
		}
	}

	// 未登录时的控件显示
	public void showLinear() {

		frame_login_file.setVisibility(View.GONE);
		list_file.setVisibility(View.GONE);
		in_file_process.setVisibility(View.GONE);
		edit_file_process.setVisibility(View.GONE);
		linear_file.setVisibility(View.VISIBLE);
	}

	// 无存档列表时的控件显示
	public void showFrame() {
		linear_file.setVisibility(View.GONE);
		list_file.setVisibility(View.GONE);
		in_file_process.setVisibility(View.GONE);
		edit_file_process.setVisibility(View.GONE);
		frame_login_file.setVisibility(View.VISIBLE);
	}

	// 列表控件显示 显示（在本地备份，删除）
	public void showListView() {
		frame_login_file.setVisibility(View.GONE);
		linear_file.setVisibility(View.GONE);
		in_file_process.setVisibility(View.GONE);
		edit_file_process.setVisibility(View.GONE);
		list_file.setVisibility(View.VISIBLE);
	}

	/**
	 * 删除存档
	 * 
	 * @param context
	 * @param fileId
	 */
	public static void deleteDialog(Context context, final String fileId) {

		// Static, so it can be called with any Context; it reads the static uid, gameId, game_id,
		// flag and linear_progress of the current instance.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString(R.string.new_title))
				// 标题
				.setMessage(
						context.getResources().getString(R.string.delete_txt))
				// 内容
				.setPositiveButton(context.getResources().getString(
						R.string.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(
								context);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// Sends the delete request and then at once a list request for the same
						// user and game, so the list shown after the delete is refreshed.
						params.add(new BasicNameValuePair("FildId", fileId));
						params.add(new BasicNameValuePair("UserId", uid));
						if (gameId != null) {
							params.add(new BasicNameValuePair("GameId", gameId));
						} else {
							params.add(new BasicNameValuePair("GameId", game_id));
						}
						asyncHttpRequest.sendPost(Constant.deleFileInfo, params);
						// Set so onCallBack reads the next reply as the delete outcome and not as
						// a list.
						flag = 2;
						linear_progress.setVisibility(View.VISIBLE);
						List<NameValuePair> params1 = new ArrayList<NameValuePair>();
						params1.add(new BasicNameValuePair("UserId", uid));
						if (gameId != null) {
							params1.add(new BasicNameValuePair("GameId", gameId));
						} else {
							params1.add(new BasicNameValuePair("GameId", game_id));
						}
						asyncHttpRequest.sendPost(Constant.gameListInfo, params1);
					}
				})
				.setNeutralButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();// 创建
		dialog.show();// 显示

	}

	// 返回键回到主界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no key repeat returns to MainActivity; the method returns false for every key,
		// so the system still handles the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {// 按下的如果是BACK，同时没有重复
			Intent intent = new Intent(FileDetailsActivity.this,
					MainActivity.class);
			FileDetailsActivity.this.startActivity(intent);
			finish();
		}
		return false;
	}

	// 判断是否有Root权限
	private Boolean isRoot() { // is there Root privilege
		// True only when a root binary exists and the app has been granted access.
		if (RootTools.isRootAvailable() && RootTools.isAccessGiven()) {
			return true;
		} else {
			return false;
		}
	}

	// 提醒获取ROOT权限
	public static void permissionDialog(Context context) {
		// Static, so the handler can open it with the stored context.
		new AlertDialog.Builder(context).setTitle("游戏备份").setMessage("对不起，没有授予root权限哦！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				}).create().show();

	}

	/**
	 * 备份程序
	 */
	@SuppressLint("SimpleDateFormat")
	private void savefile(Handler _hHandler) {
		// For package "com.a.b" and version "1.2", apkoltmp is "/data/local/tmp/com.a.b#1.2/",
		// dataString is "/data/data/com.a.b" (the data directory plus "data") and srcFileString is
		// "/data/local/tmp/com.a.b#1.2/com.a.b".
		String apkoltmp = tmp + packageName + "#" + versionName + "/";
		File dataDir = Environment.getDataDirectory();
		String dataS = new File(dataDir, "data").getPath();// 获取data目录下
		String dataString = dataS + File.separator + packageName;// 源文件目录
		String srcFileString = apkoltmp + packageName;// 目标文件目录
		// Reset so a retry never reuses the size or result of an earlier run; the upload step
		// depends on both.
		inzipSize = 0;
		outzipResult = -1;

		// 修改文件访问权限
		RootCmd.execRootCmd("chmod 777 " + tmp);
		RootCmd.execRootCmd("chmod 777 " + shellQuote(apkoltmp));
		// The original permission mode of the data folder is captured before the chmod 777, so it
		// can be restored right after the copy.
		String dataMode = RootCmd.execRootCmd("stat -c %a " + shellQuote(dataString));
		RootCmd.execRootCmd("chmod 777 " + shellQuote(dataString));
		RootCmd.execRootCmd("chmod 777 " + shellQuote(srcFileString));

		try {
			// 先删除临时文件下的备份文件
			RootCmd.execRootCmd("rm -r " + tmp + "com.*");
			sendType(_hHandler, 5);
			// 文件备份
			int i = FileHelp.copy(dataString, srcFileString);
			// 恢复游戏数据目录原来的权限
			RootCmd.execRootCmd("chmod " + dataMode + " " + shellQuote(dataString));
			Thread.sleep(10);
			// SD下数据备份
			String sdroot = Constant.getSDRootPath(context) + "/android/data/"
					+ packageName;
			Log.i("chen", "sdroot= " + sdroot);
			RootCmd.execRootCmd("chmod 777 " + shellQuote(sdroot));
			File sdfile = new File(sdroot);
			if (sdfile.exists()) {
				int sdroot3 = FileHelp.copy(sdroot, srcFileString + "/"
						+ "extapkol");
				Log.i("chen", "sdroot3= " + sdroot3);
				Thread.sleep(10);
			}
			if (i == 0) {
				sendType(_hHandler, 25);
				Date currentTime = new Date();
				// The timestamp becomes 14 digits, year to second, once the dashes are removed; it
				// names the inner zip.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss");
				dateString = formatter.format(currentTime);
				dateString = dateString.replace("-", "");
				// 文件压缩
				int outResult = XZip.ZipFolder(srcFileString, apkoltmp
						+ dateString + ".zip");
				Thread.sleep(10);
				if (outResult == 0) {
					sendType(_hHandler, 50);
					RootCmd.execRootCmd("rm -r " + shellQuote(srcFileString));

					File inzip = new File(apkoltmp + dateString + ".zip");
					// The inner zip's size and MD5 go into the metadata JSON; a nonzero size is
					// what lets the packaging step below run.
					inzipSize = inzip.length();
					Log.i("chen", "inzipSize=== " + inzipSize);
					inzipMD5 = FileHelp.getFileMD5(inzip);
					localDir = Constant.getSDPath(this) + packageName
							+ "#" + versionName + "/";
					RootCmd.execRootCmd("chmod 777 " + shellQuote(localDir));
					File veltanorFile = new File(localDir);
					if (!veltanorFile.exists()) {
						veltanorFile.mkdirs();
					}

					// Free space is checked in whole megabytes by integer division, so a 900 KB
					// zip asks for 0 MB.
					if (FileHelp.isFreeableSpace(inzipSize / (1024 * 1024))) {
						if (veltanorFile.exists()) {

							RootCmd.execRootCmd("chmod 777 " + shellQuote(String.valueOf(veltanorFile)));
							// Copies the staged folder into the external-storage folder that
							// onCallBack later scans for matching MD5 values; a local failure only
							// shows a toast and the upload still goes ahead.
							FileHelp.copy(apkoltmp, localDir);
						} else {
							sendMsg(_hHandler, "本地存储失败,SD卡不存在或者空间不足");
						}
					} else {
						sendMsg(_hHandler, "本地存储失败,SD卡不存在或者空间不足");
					}

				} else {
					sendMsg(_hHandler, "内部压缩失败");

					sendType(_hHandler, 1001);
					RootCmd.execRootCmd("rm -r " + shellQuote(srcFileString));
				}

			} else {
				sendMsg(_hHandler, "拷贝文件 失败");

				sendType(_hHandler, 1001);
				RootCmd.execRootCmd("rm -r " + tmp + "com.*");
			}

			// JSONObject.quote escapes the user-typed title and description and the app name; the
			// other values are placed between quotes as they are.
			if (inzipSize > 0) {
				jsonStr = " {" + "\"UserId\" :\"" + uid + "\"" + ","
						+ "\"GameName\" :" + JSONObject.quote(appName) + ","
						+ "\"GameVersion\" :\"" + versionName + "\"" + ","
						+ "\"GamePackage\" :\"" + packageName + "\"" + ","
						+ "\"FileName\" :" + JSONObject.quote(fileName) + ","
						+ "\"FileRemark\" :" + JSONObject.quote(fileDescribe) + ","
						+ "\"FileSize\" :\"" + inzipSize + "\"" + ","
						+ "\"FileMD5\" :\"" + inzipMD5 + "\"" + "}";
				MyDebug.i(TAG, "-----------------------");
				MyDebug.i(TAG, jsonStr);
				if (FileHelp.writeByFileWrite(apkoltmp + "apkolinfo.txt",
						jsonStr) == 0) {
					Thread.sleep(10);
					outzipname = tmp + packageName + ".zip";
					// The outer zip at "/data/local/tmp/<package>.zip" holds the inner zip and
					// apkolinfo.txt; apkoltmp is removed whether or not zipping works.
					outzipResult = XZip.ZipFolder(apkoltmp, outzipname);
					if (outzipResult == 0) {
						sendType(_hHandler, 75);
						RootCmd.execRootCmd("rm -r " + shellQuote(apkoltmp));
					} else {
						sendMsg(_hHandler, "外部压缩 失败");
						RootCmd.execRootCmd("rm -r " + shellQuote(apkoltmp));
					}
				} else {
					sendMsg(_hHandler, "加载info失败");
					sendType(_hHandler, 1001);
				}
				Thread.sleep(10);
			}

			// The upload starts only after a good outer zip; with no usable network it posts 6001,
			// whose retry button calls uploadtoServer.
			if (outzipResult == 0) {
				if (CheckNet()) {
					uploadtoServer();
				} else {
					sendType(_hHandler, 6001);
				}
			} else {
				sendType(_hHandler, 1001);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendType(_hHandler, 1001);
		}
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @return
	 */
	private boolean CheckNet() {
		// True only when an active network exists and reports itself available.
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cwjManager.getActiveNetworkInfo() != null ? cwjManager
				.getActiveNetworkInfo().isAvailable() : false;
	}

	/**
	 * 上传至服务器
	 */
	
	private void uploadtoServer() {
		// Runs the upload on its own thread, using the outzipname and inzipSize left by savefile.
		sThread = new Thread(new Runnable() {
			public void run() {
				try {
					RootCmd.execRootCmd("chmod 777 " + shellQuote(outzipname));
					String uploadresult = UploadHttpRequester.uploadFile(
							Constant.userAndGameInfo, outzipname, inzipSize);
					Log.i("chen", "Upload result= " + uploadresult);
					// The literal "serverexception" posts 5001; any other non-empty reply is
					// parsed as JSON, and a parse error lands in the catch below as 1002.
					if (uploadresult.equals("serverexception")) {

						sendType(_hHandler, 5001);
					} else if ((uploadresult != null) && (uploadresult != "")) {

						JSONObject jsonObjectA = new JSONObject(uploadresult);
						JSONArray arrayJson1 = jsonObjectA.getJSONArray("info");
						String code = null;
						for (int i1 = 0; i1 < arrayJson1.length(); i1++) {
							JSONObject tempJson = arrayJson1.optJSONObject(i1);
							code = tempJson.getString("code");
							// "1200" stores the returned game_id for the handler's refresh and for
							// deleteDialog, moves the bar to 100% and deletes the uploaded zip.
							if (code.equals("1200")) {
								game_id = tempJson.getString("game_id");
								Log.i("chen", "game_id= " + game_id);
								sendType(_hHandler, 100);
								sendMsg(_hHandler, "备份完成");
								RootCmd.execRootCmd("rm -r " + shellQuote(outzipname));
							} else if (code.equals("1404")
									|| code.equals("1401")) {
								Log.i(TAG, code);
								// Interrupting the current thread only sets its flag; the loop and
								// the 1002 message still proceed.
								sThread.interrupt();
								sendType(_hHandler, 1002);
							} else {
								Log.i(TAG, code);
								// Any other code deletes both the outer zip and the local inner
								// zip, so only a full rerun through 1001 can recover.
								sendType(_hHandler, 1001);
								RootCmd.execRootCmd("rm -r " + shellQuote(outzipname));
								RootCmd.execRootCmd("rm -r " + shellQuote(localDir
										+ dateString + ".zip"));
							}

						}
					} else {
						sThread.interrupt();
						sendType(_hHandler, 1002);
					}
				} catch (Exception e) {
					sendType(_hHandler, 1002);
				}
			}
		});
		sThread.setName("downloadthread");
		sThread.start();
	}

	/**
	 * 发送信息提示
	 * 
	 * @param _hHandler
	 * @param s
	 */
	private void sendMsg(Handler _hHandler, String s) {
		// Posts a toast request that the handler reads as code 555; worker threads can call it
		// because the message runs on the main thread.
		Message msg = _hHandler.obtainMessage();
		msg.what = 555;
		Bundle b = new Bundle();
		b.putString("data", s);
		msg.setData(b);
		_hHandler.sendMessage(msg);
	}

	/**
	 * 发送消息类型
	 * 
	 * @param _hHandler
	 * @param msg
	 */
	private void sendType(Handler _hHandler, int msg) {
		// Posts a bare code with no data; the handler switch decides what the code does.
		Message m = _hHandler.obtainMessage();
		m.what = msg;
		_hHandler.sendMessage(m);
	}

	/**
	 * 将路径作为单个shell参数引用
	 */
	private static String shellQuote(String s) {
		// Wraps the path in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen); for example a'b becomes 'a'\''b'. A null becomes the text null in
		// quotes.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * 初始化备份上传控件状态 总进度，文件备份，数据压缩，上传云端
	 */
	public void progressInit() {
		// Restores the state expected before message 5: bar at 0, only the first stage spinner
		// visible and no tick images.
		progress_all.setProgress(0);
		progress_1.setVisibility(View.VISIBLE);
		progress_2.setVisibility(View.GONE);
		progress_3.setVisibility(View.GONE);
		progress_4.setVisibility(View.GONE);
		txt_progress.setText("0%");
		img_1.setVisibility(View.GONE);
		img_2.setVisibility(View.GONE);
		img_3.setVisibility(View.GONE);
		img_4.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause, so the analytics agent sees each session of this screen start and
		// stop.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
