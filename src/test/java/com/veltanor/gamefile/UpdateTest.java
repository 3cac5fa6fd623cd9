package com.veltanor.gamefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltanor.gamefile.activity.MainActivity;
import com.veltanor.gamefile.activity.UpgradeDialog;
import com.veltanor.gamefile.entity.xml.UpdateHandler;
import com.veltanor.gamefile.util.XmlUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends Phone {

	/** Publishes version on the update server and starts the app with the update check on. */
	private MainActivity startWithUpdate(String version) throws Exception {
		write(new File(serverFolder, "update/update.xml"), "<update><version>" + version + "</version>"
				+ "<url>http://update-server.example:12306/update/gamefile.apk</url>"
				+ "<describe>修复了备份失败的问题</describe></update>");
		write(new File(serverFolder, "update/gamefile.apk"), "APK");
		prefs().edit().remove("update").commit();
		return startApp();
	}

	private static Dialog upgradeDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aNewerVersionOpensTheDialogAndOkDownloadsAndInstallsIt() throws Exception {
		MainActivity main = startWithUpdate("1.1");
		Dialog dialog = upgradeDialog();
		assertEquals("修复了备份失败的问题", text(dialog.getWindow().getDecorView(), R.id.txt_update));
		dialog.findViewById(R.id.ok01).performClick();
		waitFor(() -> !dialog.isShowing());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("APK", read(new File(install.getData().getPath())));
	}

	@Test
	public void aFailedDownloadClosesTheDialogWithAMessage() throws Exception {
		MainActivity main = startWithUpdate("1.1");
		new File(serverFolder, "update/gamefile.apk").delete();
		Dialog dialog = upgradeDialog();
		dialog.findViewById(R.id.ok01).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aMissingDescriptorEndsTheCheckUnread() throws Exception {
		Message[] sent = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent[0] = Message.obtain(msg);
			}
		};
		Thread check = new Thread(() -> new XmlUtils().readNetFile(
				"http://update-server.example:12306/update/none.xml", "UpdateHandler", handler, 2));
		check.start();
		check.join(10000);
		assertFalse(check.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, sent[0].what);
		assertNotEquals(200, sent[0].arg2);
	}

	@Test
	public void cancelStoresTheChoiceAndTheNextStartDoesNotCheck() throws Exception {
		startWithUpdate("1.1");
		upgradeDialog().findViewById(R.id.cancel01).performClick();
		assertEquals("1", prefs().getString("update", null));

		UpdateHandler.updateBean = null;
		startApp();
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(UpdateHandler.updateBean);
	}

	@Test
	public void anEqualVersionOpensNothing() throws Exception {
		startWithUpdate("1.0");
		waitFor(() -> UpdateHandler.updateBean != null && UpdateHandler.updateBean.getVersion() != null);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
	}
}
