/*
 * Robolectric tests of backing up a game from its details screen against the local GameServer.
 * They cover a finished backup, the root and title-length checks on the backup form, and retrying
 * after a failed upload. openDetails writes one file into the game's internal data and one into
 * its external data, then opens the game from the unsaved list. This way every backup has content
 * from both places.
 */
package com.veltanor.gamefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veltanor.gamefile.activity.FileDetailsActivity;
import com.veltanor.gamefile.bean.FileInfo;
import com.veltanor.gamefile.util.FileHelp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

public class BackupTest extends Phone {

	/** With the game's data on the phone, its details opened from the main screen. */
	private FileDetailsActivity openDetails() throws Exception {
		// Internal data under /data/data/GAME, which the backup must read.
		write(new File(GAME_DATA, "shared_prefs/save.xml"), "level=7");
		// External data under android/data/GAME; the archive check below expects it under
		// extapkol.
		write(new File(Environment.getExternalStorageDirectory(), "android/data/" + GAME + "/obb.dat"), "maps");
		return openDetails(R.id.list_flog2);
	}

	@Test
	public void backupZipsTheGameKeepsALocalCopyAndUploadsIt() throws Exception {
		FileDetailsActivity details = openDetails();
		// Permissions are narrowed before the backup so that the test can check they are the same
		// after the app has worked on the folder.
		Files.setPosixFilePermissions(GAME_DATA.toPath(), PosixFilePermissions.fromString("rwx------"));
		details.findViewById(R.id.btn_file).performClick();
		((EditText) details.findViewById(R.id.edit_title)).setText("Boss");
		((EditText) details.findViewById(R.id.edit_intro)).setText("before the boss");
		// Confirming the form starts the backup; the save list fills only when the upload
		// finishes.
		details.findViewById(R.id.idialog_ok).performClick();
		waitFor(() -> count(details, R.id.list_file) == 1);
		assertTrue(ShadowToast.showedToast("备份完成"));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(GAME_DATA.toPath())));
		View row = row(details, 0);
		assertEquals("Boss", text(row, R.id.txt_file));
		assertEquals("before the boss", text(row, R.id.txt_describe));
		// The local drawable marks a save that also has a copy on the phone.
		assertEquals(R.drawable.local,
				shadowOf(((ImageView) row.findViewById(R.id.img_flog)).getDrawable()).getCreatedFromResId());

		// The listed save's download URL fetches the very zip the server stored.
		FileInfo save = (FileInfo) ((ListView) details.findViewById(R.id.list_file)).getAdapter().getItem(0);
		File stored = temp.newFile();
		try (InputStream in = new URL(save.fileDownurl).openStream()) {
			Files.write(stored.toPath(), in.readAllBytes());
		}
		// The size label is the byte count of the stored zip followed by "B".
		assertEquals(stored.length() + "B", text(row, R.id.txt_size));
		// The local copy lives under .veltanor/backupmanager/local/GAME#2.1, named after the last
		// part of the download URL, and must match the server's bytes exactly.
		File local = new File(Environment.getExternalStorageDirectory(), ".veltanor/backupmanager/local/" + GAME
				+ "#2.1/" + FileHelp.getFileName(save.fileDownurl));
		assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(local.toPath()));
		try (ZipFile zip = new ZipFile(stored)) {
			// Entries start with GAME/. Internal files keep their paths under the data folder, and
			// external files go under extapkol.
			assertEquals("level=7", new String(zip.getInputStream(zip.getEntry(GAME + "/shared_prefs/save.xml")).readAllBytes()));
			assertEquals("maps", new String(zip.getInputStream(zip.getEntry(GAME + "/extapkol/obb.dat")).readAllBytes()));
		}
	}

	@Test
	public void theFormNeedsRootAndCutsATitleOverTenCharacters() throws Exception {
		FileDetailsActivity details = openDetails();
		// With isRoot false, the backup button shows the no-root alert and does not open the
		// progress view.
		FileDetailsActivity.isRoot = false;
		details.findViewById(R.id.btn_file).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("对不起，没有授予root权限哦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(shown(details, R.id.edit_file_process));

		FileDetailsActivity.isRoot = true;
		details.findViewById(R.id.btn_file).performClick();
		EditText title = (EditText) details.findViewById(R.id.edit_title);
		// Appending 11 characters leaves the field at 10 and shows the title-length toast.
		title.getText().append("ABCDEFGHIJK");
		assertEquals("ABCDEFGHIJ", title.getText().toString());
		assertEquals("存档标题不能超过10个字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedUploadOffersARetryThatUploadsAgain() throws Exception {
		FileDetailsActivity details = openDetails();
		details.findViewById(R.id.btn_file).performClick();
		// Stopping the server before confirming makes the upload fail, and proCannel then shows
		// the tap-to-retry text.
		server.stop();
		details.findViewById(R.id.idialog_ok).performClick();
		waitFor(() -> shown(details, R.id.proCannel));
		assertEquals("上传云端失败,后台出现异常,点击重试", text(details, R.id.proCannel));

		// A new server on the same folder lets the retry succeed without redoing the form.
		server = GameServer.start(serverFolder);
		details.findViewById(R.id.proCannel).performClick();
		waitFor(() -> count(details, R.id.list_file) == 1);
		// An empty title and intro are saved with the app's placeholder text.
		assertEquals("未命名存档", text(row(details, 0), R.id.txt_file));
		assertEquals("无", text(row(details, 0), R.id.txt_describe));
	}
}
