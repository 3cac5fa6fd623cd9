package com.veltanor.gamefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.veltanor.gamefile.activity.FileDetailsActivity;
import com.veltanor.gamefile.activity.ReplaceDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class RestoreTest extends Phone {

	/** The saved game's saves opened from the main screen. */
	private FileDetailsActivity openSaves(int saves) throws Exception {
		FileDetailsActivity details = openDetails(R.id.list_flog1);
		waitFor(() -> count(details, R.id.list_file) == saves);
		return details;
	}

	@Test
	public void restoringAServerCopyPutsTheSavedFilesBack() throws Exception {
		upload("u1", "first", "v1", "e1");
		File data = new File(GAME_DATA, "files/save.dat");
		File external = new File(Environment.getExternalStorageDirectory(), "android/data/" + GAME + "/obb.dat");
		write(data, "v2");
		write(external, "e2");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		FileDetailsActivity details = openSaves(1);
		row(details, 0).findViewById(R.id.img_using).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ReplaceDialog);
		waitFor(() -> "替换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertEquals("v1", read(data));
		assertEquals("e1", read(external));
	}

	@Test
	public void restoringWithoutSpaceOnTheSdCardFails() throws Exception {
		upload("u1", "first", "v1", "e1");
		FileDetailsActivity details = openSaves(1);
		row(details, 0).findViewById(R.id.img_using).performClick();
		waitFor(() -> "下载失败,SD卡不存在或者空间不足".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deletingASaveDropsItFromTheList() throws Exception {
		upload("u1", "first", "v1", "e1");
		upload("u1", "second", "v2", "e2");
		FileDetailsActivity details = openSaves(2);
		row(details, 0).findViewById(R.id.img_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> count(details, R.id.list_file) == 1);
		assertEquals("second", text(row(details, 0), R.id.txt_file));
		assertTrue(ShadowToast.showedToast("删除成功"));
	}
}
