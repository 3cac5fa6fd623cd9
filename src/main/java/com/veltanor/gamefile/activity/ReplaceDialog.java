/*
 * Shows the dialog_replace_loading layout as a plain dialog; RestoreTest expects it to be the
 * latest dialog while a save is restored and closed once the result toast appears.
 */
package com.veltanor.gamefile.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.veltanor.gamefile.R;

/**
 * 替换存档时的等待对话框
 */
public class ReplaceDialog extends Dialog {

	/**
	 * The theme id goes straight to Dialog, so the caller picks the dialog's style.
	 */
	public ReplaceDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_replace_loading);
	}
}
