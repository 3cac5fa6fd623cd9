/*
 * Robolectric tests of restoring and deleting saves from a game's details screen, plus one check
 * of FileHelp.getFileMD5. A save is put on the server with upload, the game's local files are
 * changed, and then the save is restored and the files compared. The failure cases cover no free
 * SD space, a corrupt zip and a stopped server. Each failure must show its toast, close the dialog
 * and leave the local data unchanged.
 */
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
import com.veltanor.gamefile.util.FileHelp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class RestoreTest extends Phone {

	/** The saved game's saves opened from the main screen. */
	private FileDetailsActivity openSaves(int saves) throws Exception {
		// The game has saves, so it is opened from the saved list, and the screen waits until the
		// given number of saves is listed.
		FileDetailsActivity details = openDetails(R.id.list_flog1);
		waitFor(() -> count(details, R.id.list_file) == saves);
		return details;
	}

	@Test
	public void restoringAServerCopyPutsTheSavedFilesBack() throws Exception {
		// The server holds v1/e1 while the phone holds v2/e2, so a restore visibly swaps the
		// contents.
		upload("u1", "first", "v1", "e1");
		File data = new File(GAME_DATA, "files/save.dat");
		File external = new File(Environment.getExternalStorageDirectory(), "android/data/" + GAME + "/obb.dat");
		write(data, "v2");
		write(external, "e2");
		Files.setPosixFilePermissions(GAME_DATA.toPath(), PosixFilePermissions.fromString("rwx------"));
		// Registering free space for the SD card lets the app's space check pass; without it the
		// restore stops before downloading.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		FileDetailsActivity details = openSaves(1);
		row(details, 0).findViewById(R.id.img_using).performClick();
		// ReplaceDialog is up while the restore runs and must be closed once the success toast
		// appears.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ReplaceDialog);
		waitFor(() -> "替换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertEquals("v1", read(data));
		assertEquals("e1", read(external));
		// The restore must leave the data folder with the permissions it had before.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(GAME_DATA.toPath())));
	}

	@Test
	public void aFailedRestoreSaysSoClosesTheDialogAndKeepsTheGame() throws Exception {
		upload("u1", "first", "v1", "e1");
		File data = new File(GAME_DATA, "files/save.dat");
		write(data, "v2");
		FileDetailsActivity details = openSaves(1);
		// No StatFs is registered yet, so the space check fails first.
		assertRestoreFails(details, "下载失败,SD卡不存在或者空间不足");

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		try (Stream<Path> files = Files.walk(serverFolder.toPath())) {
			// The server's stored zip is overwritten with text, so the download works and only the
			// unpacking fails.
			write(files.filter(f -> f.toString().endsWith(".zip")).findFirst().get().toFile(), "not a zip");
		}
		assertRestoreFails(details, "替换失败");

		// With the server down, the download itself fails.
		server.stop();
		assertRestoreFails(details, "下载失败");
		// None of the three failures touched the local data file.
		assertEquals("v2", read(data));
	}

	@Test
	public void anMd5KeepsItsLeadingZeros() throws Exception {
		File file = temp.newFile();
		byte[] md5;
		for (int i = 0; ; i++) {
			write(file, "save " + i);
			md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			// The loop stops at the first content whose MD5 starts with a zero hex digit, i.e. a
			// first byte below 0x10.
			if ((md5[0] & 0xf0) == 0) {
				break;
			}
		}
		// HexFormat always writes two digits per byte, so getFileMD5 must keep the leading 0 to
		// match.
		assertEquals(HexFormat.of().formatHex(md5), FileHelp.getFileMD5(file));
	}

	private void assertRestoreFails(FileDetailsActivity details, String message) throws Exception {
		row(details, 0).findViewById(R.id.img_using).performClick();
		// The dialog is captured right after the click, so the check below is on the dialog this
		// restore opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deletingASaveDropsItFromTheList() throws Exception {
		upload("u1", "first", "v1", "e1");
		upload("u1", "second", "v2", "e2");
		FileDetailsActivity details = openSaves(2);
		// Deleting asks for confirmation, and the positive button sends the delete.
		row(details, 0).findViewById(R.id.img_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the looper lets the click handler start its work before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> count(details, R.id.list_file) == 1);
		// Only the first save was deleted, so "second" moves to row 0.
		assertEquals("second", text(row(details, 0), R.id.txt_file));
		assertTrue(ShadowToast.showedToast("删除成功"));
	}
}
