/*
 * Backs a list of FileInfo data packages; each row shows the name, date, a formatted size, the
 * description and a server or local icon. Delete removes the record through
 * FileDetailsActivity.deleteDialog and removes the downloaded archive with a root rm. Import is
 * allowed only when FileDetailsActivity.isRoot is set. It shows a ReplaceDialog, then on a worker
 * thread downloads server entries and calls unzip, which extracts the archive and copies the
 * package folder into the game's data directory with permissions widened for the copy. On success
 * the caller's handler gets code 3001, and failures go to _hHandler as toasts.
 */
package com.veltanor.gamefile.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.activity.FileDetailsActivity;
import com.veltanor.gamefile.activity.MyDebug;
import com.veltanor.gamefile.activity.ReplaceDialog;
import com.veltanor.gamefile.bean.FileInfo;
import com.veltanor.gamefile.download.DownloadManager;
import com.veltanor.gamefile.util.Constant;
import com.veltanor.gamefile.util.FileHelp;
import com.veltanor.gamefile.util.RootCmd;
import com.veltanor.gamefile.util.XZip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
	
	/**
	 * The adapter fills its own list in the constructor, so later add or remove calls on the
	 * caller's list are not seen here.
	 */
	private ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
	private Context context;
	private Dialog dialog;
	private Handler handler;
	private static final String TAG="FileListAdapter";
	/**
	 * Static, and reassigned by every unzip to the game's external data path.
	 */
	public static String sdroot = null;
	/**
	 * Shared across getView calls; each call reassigns it before use, and the click listeners
	 * capture fileUnit rather than holder.
	 */
	ViewHolder holder = null;
	
	public FileListAdapter(Context context, ArrayList<FileInfo> inputDataList,Handler handler) {
		this.context = context;
		this.handler =handler;
		fileList.clear();
		// Copies element references one by one; inputDataList must be non-null.
		for (int i = 0; i < inputDataList.size(); i++) {
			fileList.add(inputDataList.get(i));
		}
	}
	
	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.txt_file = (TextView) convertView.findViewById(R.id.txt_file);
			holder.txt_data = (TextView) convertView.findViewById(R.id.txt_data);
			holder.txt_size = (TextView) convertView.findViewById(R.id.txt_size);
			holder.txt_describe = (TextView) convertView.findViewById(R.id.txt_describe);
			holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.img_using = (ImageView) convertView.findViewById(R.id.img_using);
			holder.img_flog = (ImageButton) convertView.findViewById(R.id.img_flog);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FileInfo fileUnit = fileList.get(position);
		if(fileList != null){
			holder.txt_file.setText(fileUnit.fileName);
			holder.txt_data.setText(fileUnit.fileData);
			
			// fileSize must be a decimal byte count, or parseInt throws. Division truncates: 500
			// gives "500B", 2048 gives "2K", and 3000000 gives 2929 K, which is over 1024, so it
			// shows 3000000/1048576 = "2M". Exactly 1048576 shows "1024K".
			int i = Integer.parseInt(fileUnit.fileSize);
			if(i <1024){
				holder.txt_size.setText(new StringBuilder().append(i).append("B").toString());
			}else {
				int j = i/1024;
				if(j > 1024){
					j =i/1024/1024;
					holder.txt_size.setText(new StringBuilder().append(j).append("M").toString());
				}else {
					holder.txt_size.setText(new StringBuilder().append(j).append("K").toString());
				}
			}
			
			holder.txt_describe.setText(fileUnit.fileDescribe);
			// fileFlog also decides in the import path whether the archive is downloaded first.
			if(fileUnit.fileFlog){
				holder.img_flog.setImageResource(R.drawable.server);
			}else {
				holder.img_flog.setImageResource(R.drawable.local);
			}
		}
		
		//删除数据包
		holder.img_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The record is removed through the activity. The archive is then looked up at
				// <sdpath><package>#<version>/<name from the URL>; for example, package com.x.game
				// with version 1.2 uses the folder com.x.game#1.2/.
				FileDetailsActivity.deleteDialog(context,fileUnit.fileID);	
				
				String localpath = new StringBuilder().append(Constant.getSDPath(context)).append(fileUnit.filePackageName)
				.append("#").append(fileUnit.fileVersion).append("/").toString();
				String name = FileHelp.getFileName(fileUnit.fileDownurl);
				File file = new File(localpath, name);
				
				if(file.exists()){
					// Quoting keeps spaces or quotes in the path inside one shell argument.
					RootCmd.execRootCmd("rm -r " + shellQuote(file));
				}
			}
		});
		//导入数据包
		holder.img_using.setOnClickListener(new View.OnClickListener() {
			// These paths are computed once when the listener is created for this row binding, not
			// on each click.
			String localpath = new StringBuilder().append(Constant.getSDPath(context)).append(fileUnit.filePackageName)
			.append("#").append(fileUnit.fileVersion).append("/").toString();
			String name = FileHelp.getFileName(fileUnit.fileDownurl);
			public void onClick(View v) {
				//root
				if(FileDetailsActivity.isRoot){
					// Each import overwrites the dialog field, so later dismiss calls act on the
					// most recent dialog.
					customShowDialog();
					new Thread(new Runnable() {
						public void run() {
							if(fileUnit.fileFlog){
								// If the free-space check with argument 5 fails, nothing is
								// downloaded; the dialog closes and a toast reports it.
								if(FileHelp.isFreeableSpace(5)){
									if(!new File(localpath).exists()){
										new File(localpath).mkdirs(); 
								}
								
								File file = new File(localpath, name);	
								Boolean downloaded = DownloadManager.downloadFile(file,fileUnit.fileDownurl);
								MyDebug.i(TAG, "下载结果= "+downloaded);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if(downloaded){
									unzip(localpath, name, fileUnit.filePackageName);
								}else {
									dialog.dismiss();
									sendMsg(_hHandler,"下载失败");
										}
									}else {
										dialog.dismiss();
										sendMsg(_hHandler,"下载失败,SD卡不存在或者空间不足");
									}
								}else {
									// Local entries skip the download and unzip the archive that
									// is already in localpath.
									unzip(localpath, name, fileUnit.filePackageName);
								}
						}
					}).start();
				}else {
					// Without root, the import is refused and the permission dialog is shown.
					FileDetailsActivity.permissionDialog(context);
				}
			}
		});
		return convertView;
	}
	/**
	 * 自定义对话框显示
	 */
	private void customShowDialog() {
		dialog = new ReplaceDialog(context, R.style.ContentOverlay);
		dialog.show();
	}
	/**
	 * 通知导入完成并隐藏对话框
	 */
	private void customHideDialog() {
		// Code 3001 tells the list owner that the import finished; it is sent before the dialog
		// closes.
		Message msg = handler.obtainMessage();
		msg.what = 3001;
		handler.sendMessage(msg);
		dialog.dismiss();
	}
	
	/**
	 * Holds each row's views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView txt_file,txt_data,txt_size,txt_describe;
		ImageView img_delete,img_using;
		ImageButton img_flog;
	}
	/**
	 * 解压数据包并拷贝到游戏数据目录
	 * @param localpath
	 * @param name
	 * @param packageName
	 */
	private void unzip(String localpath,String name,String packageName){
		try {
			//解压之前先删除文件夹
			File temp = new File(new StringBuilder().append(localpath).append(packageName).toString());
			if(temp.exists()){
				RootCmd.execRootCmd("rm -r " + shellQuote(temp));
			}
			//设置文件和目录最高权限
			File unzipfile = new File(localpath, name);
			RootCmd.execRootCmd("chmod 777 "+shellQuote(unzipfile));
			RootCmd.execRootCmd("chmod 777 "+shellQuote(localpath));

			//解压
			XZip.upZipFile(unzipfile,localpath);
			//解压需要时间
			Thread.sleep(100);
			//设置文件和目录最高权限
			File dataDir = Environment.getDataDirectory();
			File systemDir = new File(dataDir, "data");
			String dataS = systemDir.getPath();
			// For example, package com.x.game gives <data dir>/data/com.x.game.
			String dataString = new StringBuilder().append(dataS).append(File.separator).append(packageName).toString();
			// The current octal mode is read with stat so the same value can be passed to chmod
			// after the copy.
			String dataMode = RootCmd.execRootCmd("stat -c %a "+shellQuote(dataString));
			RootCmd.execRootCmd("chmod 777 "+shellQuote(dataString));
			// sdroot becomes <sd root>/android/data/<package>; this mode is changed but never read
			// back or restored.
			sdroot = new StringBuilder().append(Constant.getSDRootPath(context)).append("/android/data/").append(packageName).toString();
			RootCmd.execRootCmd("chmod 777 "+shellQuote(sdroot));
			
			//拷贝
			int copied = FileHelp.uncopy(localpath+packageName, dataString);
			//恢复游戏数据目录原来的权限
			RootCmd.execRootCmd("chmod "+dataMode+" "+shellQuote(dataString));
			if (copied != 0) {
				throw new IOException("拷贝失败");
			}
			
			// Reached only when the copy succeeds: the owner is notified, then the extracted
			// folder is deleted after 100 ms.
			customHideDialog();
			MyDebug.i(TAG, "导入完成");
			Thread.sleep(100);
			
			//删除缓存文件
			RootCmd.execRootCmd("rm -r " + shellQuote(temp));
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, closes the dialog and shows a failure
			// toast; the extracted folder is left in place.
			e.printStackTrace();
			dialog.dismiss();
			sendMsg(_hHandler,"替换失败");
		}
	}
	
	/**
	 * 将参数作为单个shell参数引用
	 */
	private static String shellQuote(Object arg) {
		// Wraps the text in single quotes and turns each embedded ' into '\'' (close, escaped
		// quote, reopen); for example, it's becomes 'it'\''s'.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}
	
	/**
	 * 发送handle消息
	 * @param handler  更新界面内容
	 */
	private void sendMsg(Handler handler,String message) {
		// Code 555 carries the text under the "data" key for _hHandler.
		Message msg = handler.obtainMessage();
		msg.what =555;
		Bundle bundle = new Bundle();
		bundle.putString("data", message);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Bound to the thread that builds the adapter, normally the main thread, so worker threads can
	 * show toasts through it; only code 555 is handled, as a long centred toast.
	 */
	Handler _hHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 555:
				String _data = msg.getData().getString("data");
				Toast toast = Toast.makeText(context, _data, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;

			default:
				break;
			}
		};
	};

}
