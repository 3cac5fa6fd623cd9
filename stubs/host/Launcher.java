// Host stand-in: Robolectric plays the phone. Installs two games, starts the app's server
// replacement (server.GameServer), opens MainActivity as the launcher icon would, lets the app's
// threads finish and prints what the signed-out main screen shows. Run: mvn -q test -Dtest=Launcher
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanor.gamefile.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		install(phone, "com.example.tetris", "Tetris", "2.1");
		install(phone, "com.example.chess", "Chess", "1.0");
		shadowOf((ConnectivityManager) phone.getSystemService(Application.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameServer server = GameServer.start(new File("target/server"));
		try {
			Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
			Class<? extends Activity> main = (Class<? extends Activity>) Class
					.forName(launch.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(main, launch).setup().get();
			for (int i = 0; i < 50; i++) { // the update check waits 3 s before it asks
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println(((TextView) screen.findViewById(R.id.txt_user)).getText());
			ListView list = (ListView) screen.findViewById(R.id.nologin_list_flog1);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(R.id.txt_gamename)).getText());
			}
		} finally {
			server.stop();
		}
	}

	private static void install(Application phone, String packageName, String label, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(phone.getPackageManager()).installPackage(info);
	}
}
