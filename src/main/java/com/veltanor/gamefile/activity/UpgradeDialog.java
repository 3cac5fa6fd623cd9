/*
 * Shows the update prompt using the text and download link in the static UpdateHandler.updateBean,
 * which must already be filled before the dialog is created because onCreate reads it directly.
 * Confirming swaps the two layout panels, downloads the APK on a worker thread and opens the
 * package installer on success. The worker then posts a message code to the main-thread handler,
 * which closes the dialog and shows a toast on failure. Declining stores update=1 in memory and in
 * the "gamefile" preferences before cancelling.
 */
package com.veltanor.gamefile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.bean.SaveConstant;
import com.veltanor.gamefile.download.DownloadManager;
import com.veltanor.gamefile.entity.xml.UpdateHandler;
import com.veltanor.gamefile.util.Constant;

import java.io.File;

public class UpgradeDialog extends Dialog implements View.OnClickListener{

	private LinearLayout replace001,replace002;
	private Button ok , cancel;
	private TextView txt_update;
	private File file;
	private  String url,describe;
	private Context context;
	 /**
	  * Used only to save the declined-update flag.
	  */
	 SaveConstant saveConstant = new SaveConstant();
	public UpgradeDialog(Context context) {
		super(context);
		this.context=context;
	}

	public UpgradeDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_upgrade);
		initview();
		// trim strips surrounding whitespace from the link; a null version URL would throw here.
		url=UpdateHandler.updateBean.getVersionUrl().trim();
		describe=UpdateHandler.updateBean.getVersionDescribe();
		txt_update.setText(describe);
		// The same file is the download target and the data handed to the installer intent.
		file=new File(Constant.getSDPath(context),"upgrade.apk");
	}

	private void initview() {
		replace001=(LinearLayout) findViewById(R.id.replace0001);
		replace002=(LinearLayout) findViewById(R.id.replace0002);
		txt_update=(TextView) findViewById(R.id.txt_update);
		ok=(Button) findViewById(R.id.ok01);
		cancel=(Button) findViewById(R.id.cancel01);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok01:
			// The panel swap happens on the main thread before the worker starts, so it shows at
			// once.
			replace002.setVisibility(View.GONE);
			replace001.setVisibility(View.VISIBLE);
			// The download blocks, so it runs off the main thread; the dialog is only touched
			// again through handler.
			new Thread(
			new Runnable() {
				@Override
				public void run() {
					Boolean success=DownloadManager.downloadFile(file,url);
					if(success){
						Intent intent = new Intent(Intent.ACTION_VIEW);   
						intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
						// The installer is started from the worker thread with the context passed
						// to the constructor, then code 1 closes the dialog.
						context.startActivity(intent);
						Message msg=handler.obtainMessage();
						msg.what=1;
						handler.sendMessage(msg);
					}else{
						// Code 2 makes the handler show the failure toast and close the dialog.
						handler.sendEmptyMessage(2);
					}
				}
			}).start();
			break;
		
		case R.id.cancel01://取消更新
			// Setting both the static value and the preference lets the current run and later
			// launches see the decline.
			Constant.UPDATE_VALUE="1";
			saveConstant.setPreference(context,"gamefile", "update", Constant.UPDATE_VALUE);
			 UpgradeDialog.this.cancel();
			break;
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the dialog, normally
	 * the main thread, so the cancel and toast calls run there; codes other than 1 and 2 are
	 * ignored.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				UpgradeDialog.this.cancel();
				break;
			case 2://下载失败
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				UpgradeDialog.this.cancel();
				break;
			}
		};
	};
}
