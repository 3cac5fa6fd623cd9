/*
 * Robolectric base class that sets up a phone for each test and gives the tests short helpers.
 * Before every test it marks the network as connected Wi-Fi and the SD card as mounted, sets the
 * app's flags, installs Tetris and starts GameServer on a fresh temporary folder. After every test
 * it stops the server and deletes real files the app wrote outside the temporary folder. The
 * helpers install packages, sign in through SharedPreferences, start and follow activities, run
 * the main looper while background work finishes, read views, and put saves on the server the way
 * the app uploads them.
 */
package com.veltanor.gamefile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.gamefile.activity.FileDetailsActivity;
import com.veltanor.gamefile.activity.MainActivity;
import com.veltanor.gamefile.activity.base.BaseActivity;
import com.veltanor.gamefile.entity.xml.UpdateHandler;
import com.veltanor.gamefile.util.Constant;
import com.veltanor.gamefile.util.UploadHttpRequester;
import com.veltanor.gamefile.util.XZip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.GameServer;

/** The phone the tests run the app on: a game installed, network, an SD card and the app's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
	/**
	 * Package of the game installed before every test.
	 */
	protected static final String GAME = "com.example.tetris";
	/**
	 * The game's private data folder; tests write real files at this absolute path on the machine
	 * running them.
	 */
	protected static final File GAME_DATA = new File("/data/data/" + GAME);

	/**
	 * Fresh per test and deleted afterwards, so server data and uploads never leak between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The Robolectric application, used as the phone's Context.
	 */
	protected Application phone = RuntimeEnvironment.getApplication();
	/**
	 * Not final, because tests stop it and start a new one on serverFolder.
	 */
	protected GameServer server;
	protected File serverFolder;

	@Before
	public void setUpPhone() throws Exception {
		shadowOf((ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The app refuses SD-card work unless external storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The "update" preference is set before any activity starts.
		prefs().edit().putString("update", "1").commit();
		// CHECKNET and updateBean are static and would otherwise keep values from the previous
		// test.
		BaseActivity.CHECKNET = true;
		UpdateHandler.updateBean = null;
		install(GAME, "Tetris", 0);
		serverFolder = temp.newFolder("server");
		server = GameServer.start(serverFolder);
	}

	@After
	public void tearDownPhone() throws Exception {
		server.stop();
		// GAME_DATA and the zip under /data/local/tmp are outside TemporaryFolder, so they are
		// removed here with rm -rf.
		new ProcessBuilder("rm", "-rf", GAME_DATA.getPath(), "/data/local/tmp/" + GAME + ".zip").start().waitFor();
	}

	/** Installs version 2.1 of packageName on the phone. */
	protected void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Every installed package reports version 2.1, which matches the GAME#2.1 folder names
		// used for saves.
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(phone.getPackageManager()).installPackage(info);
	}

	protected SharedPreferences prefs() {
		// The same preferences file and keys that WebViewActivity writes after a real login.
		return phone.getSharedPreferences("gamefile", Context.MODE_PRIVATE);
	}

	protected void signIn(String id, String name) {
		prefs().edit().putString("id", id).putString("name", name).commit();
	}

	protected MainActivity startApp() {
		// setup() runs create, start and resume, so the screen has begun loading.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the activity that from started last, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		// This consumes the started intent, and the assertion checks that it targets the expected
		// class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper while the app's threads work, until done holds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Every 50 ms the main looper runs what background threads posted, then done is checked;
		// after 20 s the test fails.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Signed in as u1, opens the details of the only app in listId on the main screen. */
	protected FileDetailsActivity openDetails(int listId) throws Exception {
		signIn("u1", "Tom");
		MainActivity main = startApp();
		waitFor(() -> count(main, listId) == 1);
		clickItem(main, listId, 0);
		// Cleared before the details screen starts, so the wait below ends only when that screen
		// sets it true again.
		FileDetailsActivity.isRoot = false;
		FileDetailsActivity details = next(main, FileDetailsActivity.class);
		waitFor(() -> FileDetailsActivity.isRoot);
		return details;
	}

	protected static View row(FileDetailsActivity details, int position) {
		ListView list = (ListView) details.findViewById(R.id.list_file);
		return list.getAdapter().getView(position, null, list);
	}

	protected static void clickItem(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// A freshly built row stands in for the clicked view, and the id equals the position, as
		// LocalAdapter.getItemId gives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static int count(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// -1 means no adapter yet, unlike 0 for an empty list.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/**
	 * Puts a save of GAME 2.1 on the server through /save, as the app uploads it: the game's folder
	 * (with data and extapkol parts) zipped, and apkolinfo.txt beside it.
	 */
	protected void upload(String user, String title, String data, String external) throws Exception {
		File dir = temp.newFolder();
		write(new File(dir, GAME + "/files/save.dat"), data);
		write(new File(dir, GAME + "/extapkol/obb.dat"), external);
		// The folder name GAME#2.1 is package and version joined by '#', the form the server
		// stores saves under.
		File upload = new File(dir, GAME + "#2.1");
		upload.mkdirs();
		// The game folder is zipped so that its entries start with GAME/, and the zip is named
		// with a timestamp.
		XZip.ZipFolder(dir + "/" + GAME, upload + "/20260101120000.zip");
		// apkolinfo.txt carries the save's metadata as JSON. The title goes into FileName, and the
		// user into UserId.
		write(new File(upload, "apkolinfo.txt"), "{\"UserId\":\"" + user + "\",\"GameName\":\"Tetris\","
				+ "\"GameVersion\":\"2.1\",\"GamePackage\":\"" + GAME + "\",\"FileName\":\"" + title
				+ "\",\"FileRemark\":\"r\",\"FileSize\":\"1\",\"FileMD5\":\"m\"}");
		// The outer zip holds the GAME#2.1 folder with the inner zip and the metadata, which is
		// the shape /save expects.
		XZip.ZipFolder(upload.getPath(), dir + "/up.zip");
		// The upload must return a reply containing the expected code, or the test stops here.
		assertEquals(true, UploadHttpRequester.uploadFile(Constant.userAndGameInfo, dir + "/up.zip", 1).contains("1200"));
	}

	protected static void write(File file, String content) throws Exception {
		// Missing folders are created, so any path can be written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
