/*
 * Robolectric tests of the main screen. They cover the signed-out app list, opening a game's
 * details and going back, the first back press, the signed-in saved and unsaved lists with refresh
 * and settings, releasing connections after error statuses, and the prompt shown when loading
 * fails. Each test starts from the Phone setup, with Tetris installed, the network up and
 * GameServer running.
 */
package com.veltanor.gamefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;

import com.veltanor.gamefile.activity.FileDetailsActivity;
import com.veltanor.gamefile.activity.MainActivity;
import com.veltanor.gamefile.util.HttpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends Phone {

	@Test
	public void signedOutStartListsInstalledAppsButNotSystemAppsOrItself() throws Exception {
		// A system-flagged package that must not appear in the list.
		install("com.android.system", "System", ApplicationInfo.FLAG_SYSTEM);
		MainActivity main = startApp();
		// count returns -1 until an adapter is set, so this waits only for the list to be filled,
		// even if it turns out empty.
		waitFor(() -> count(main, R.id.nologin_list_flog1) >= 0);
		assertEquals("未登录  游戏列表", text(main, R.id.txt_user));
		assertTrue(shown(main, R.id.linear_no_login));
		// Of the installed packages, Tetris is the only row.
		assertEquals(1, count(main, R.id.nologin_list_flog1));
		ListView list = (ListView) main.findViewById(R.id.nologin_list_flog1);
		assertEquals("Tetris", text(list.getAdapter().getView(0, null, list), R.id.txt_gamename));
	}

	@Test
	public void tappingAnAppOpensItsDetailsAndBackReturns() throws Exception {
		MainActivity main = startApp();
		waitFor(() -> count(main, R.id.nologin_list_flog1) == 1);
		clickItem(main, R.id.nologin_list_flog1, 0);
		FileDetailsActivity details = next(main, FileDetailsActivity.class);
		assertEquals("Tetris", text(details, R.id.txt_name));
		assertEquals("2.1", text(details, R.id.txt_version));
		// Tetris has no saves yet, and the backup controls are shown.
		assertEquals("未存档", text(details, R.id.txt_folg));
		assertTrue(shown(details, R.id.linear_file));
		details.findViewById(R.id.btn_file).performClick();
		// Backing up without a signed-in user only shows a toast.
		assertEquals("亲,未登录", ShadowToast.getTextOfLatestToast());

		// The on-screen back row and the hardware back key each finish the details screen and
		// start MainActivity.
		details.findViewById(R.id.linear_back).performClick();
		assertTrue(details.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstBackPressKeepsTheMainScreenOpen() {
		MainActivity main = startApp();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		// The first back press only warns with a toast; the screen stays open.
		assertEquals("再按一次退出游戏存档", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedInListsSavedAndUnsavedGamesAndOpensTheSaves() throws Exception {
		// Chess stays unsaved and Tetris gets one save, giving one entry in each list.
		install("com.example.chess", "Chess", 0);
		upload("u1", "first", "v1", "e1");
		signIn("u1", "Tom");
		MainActivity main = startApp();
		waitFor(() -> count(main, R.id.list_flog1) == 1);
		assertEquals("Tom", text(main, R.id.txt_user));
		assertEquals("已存档(1)", text(main, R.id.txt_flog1));
		assertEquals("未存档(1)", text(main, R.id.txt_flog2));
		ListView unsaved = (ListView) main.findViewById(R.id.list_flog2);
		assertEquals("Chess", text(unsaved.getAdapter().getView(0, null, unsaved), R.id.txt_gamename));

		// A second save added after start shows up only after refresh, which shows the progress
		// view first and then the list again.
		upload("u1", "second", "v2", "e2");
		main.findViewById(R.id.refresh).performClick();
		assertTrue(shown(main, R.id.linear_progress));
		waitFor(() -> shown(main, R.id.linear_list));
		main.findViewById(R.id.setting).performClick();
		// The setting button opens the system settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		clickItem(main, R.id.list_flog1, 0);
		FileDetailsActivity details = next(main, FileDetailsActivity.class);
		// The details header counts both saves, so it uses the refreshed data.
		assertEquals("2个存档", text(details, R.id.txt_folg));
		waitFor(() -> count(details, R.id.list_file) == 2);
		ListView saves = (ListView) details.findViewById(R.id.list_file);
		// Saves are listed in upload order, so the first upload comes first.
		assertEquals("first", text(saves.getAdapter().getView(0, null, saves), R.id.txt_file));
	}

	@Test
	public void answersWithAnErrorStatusGiveBackTheirConnections() throws Exception {
		// Three GETs on a background thread that get error answers; if a connection were not
		// returned after each one, later requests could block, and the 10 s join would leave the
		// thread alive.
		Thread requests = new Thread(() -> {
			for (int i = 0; i < 3; i++) {
				new HttpUtil().sendGet("http://api.example:12306/none");
			}
		});
		requests.start();
		requests.join(10000);
		assertFalse(requests.isAlive());
	}

	@Test
	public void aFailedLoadShowsThePrompt() throws Exception {
		// With the server down before start, the load fails, so the prompt is shown instead of the
		// list.
		server.stop();
		signIn("u1", "Tom");
		MainActivity main = startApp();
		waitFor(() -> shown(main, R.id.linear_prompt));
		assertFalse(shown(main, R.id.linear_list));
	}
}
