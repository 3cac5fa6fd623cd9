package com.veltanor.gamefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltanor.gamefile.activity.LoginActivity;
import com.veltanor.gamefile.activity.MainActivity;
import com.veltanor.gamefile.activity.WebViewActivity;
import com.veltanor.gamefile.util.Constant;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends Phone {

	@After
	public void noQqAccount() {
		System.clearProperty("qq.openid");
		System.clearProperty("qq.nickname");
		System.clearProperty("qq.ret");
	}

	private LoginActivity openLogin(MainActivity main) throws Exception {
		waitFor(() -> shown(main, R.id.linear_no_login));
		main.findViewById(R.id.linear_user).performClick();
		return next(main, LoginActivity.class);
	}

	private void assertReopenedSignedInAs(LoginActivity login, String name) throws Exception {
		MainActivity signedIn = next(login, MainActivity.class);
		waitFor(() -> shown(signedIn, R.id.linear_list));
		assertEquals(name, text(signedIn, R.id.txt_user));
	}

	@Test
	public void qqSignInReopensTheMainScreenSignedIn() throws Exception {
		System.setProperty("qq.openid", "QQ123");
		System.setProperty("qq.nickname", "小明");
		MainActivity main = startApp();
		LoginActivity login = openLogin(main);
		login.findViewById(R.id.qq_login).performClick();
		waitFor(login::isFinishing);
		assertTrue(main.isFinishing());
		assertEquals("QQ123", prefs().getString("id", ""));
		assertReopenedSignedInAs(login, "小明");
	}

	@Test
	public void qqWithNoAccountSavesNothing() throws Exception {
		LoginActivity login = openLogin(startApp());
		login.findViewById(R.id.qq_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("id", ""));
	}

	@Test
	public void aFailedQqUserInfoRequestSavesNothing() throws Exception {
		System.setProperty("qq.openid", "QQ123");
		System.setProperty("qq.nickname", "小明");
		for (String answer : new String[] {"100014", "timeout"}) {
			System.setProperty("qq.ret", answer);
			LoginActivity login = openLogin(startApp());
			TextView message = (TextView) login.findViewById(R.id.message_tv);
			login.findViewById(R.id.qq_login).performClick();
			waitFor(() -> message.getText().toString().matches(".*(100014|timed out).*"));
			assertFalse(login.isFinishing());
			assertEquals("", prefs().getString("id", ""));
		}
	}

	/** Plays the browser: submits the authorize form that WebViewActivity loaded and hands the redirect to it. */
	private WebViewActivity sinaSignIn(LoginActivity login, String action) throws Exception {
		Constant.sinaAuthorize = "http://api.example:12306/oauth2/authorize";
		Constant.sinaUserShow = "http://api.example:12306/2/users/show.json";
		login.findViewById(R.id.sina_login).performClick();
		WebViewActivity web = next(login, WebViewActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webview);
		String page = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
		assertTrue(new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("screen_name"));
		HttpURLConnection submit = (HttpURLConnection) new URL(page).openConnection();
		submit.setInstanceFollowRedirects(false);
		submit.setDoOutput(true);
		try (OutputStream out = submit.getOutputStream()) {
			out.write(("redirect_uri=" + URLEncoder.encode(Uri.parse(page).getQueryParameter("redirect_uri"), "UTF-8")
					+ "&screen_name=" + URLEncoder.encode("微博用户", "UTF-8") + "&action=" + action)
					.getBytes(StandardCharsets.UTF_8));
		}
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, submit.getHeaderField("Location"));
		waitFor(web::isFinishing);
		return web;
	}

	@Test
	public void sinaSignInReopensTheMainScreenSignedIn() throws Exception {
		LoginActivity login = openLogin(startApp());
		WebViewActivity web = sinaSignIn(login, "allow");
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		shadowOf(login).receiveResult(web.getIntent(), Activity.RESULT_OK, null);
		assertReopenedSignedInAs(login, "微博用户");
	}

	@Test
	public void aDeniedSinaRedirectSavesNothing() throws Exception {
		LoginActivity login = openLogin(startApp());
		WebViewActivity web = sinaSignIn(login, "deny");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		assertEquals("", prefs().getString("id", ""));
	}

	@Test
	public void signOutShowsTheSignedOutList() throws Exception {
		signIn("u1", "Tom");
		MainActivity main = startApp();
		waitFor(() -> shown(main, R.id.linear_list));
		main.findViewById(R.id.linear_user).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未登录  游戏列表", text(main, R.id.txt_user));
		assertTrue(shown(main, R.id.linear_no_login));
		assertEquals(1, count(main, R.id.nologin_list_flog1));
		assertEquals("", prefs().getString("id", null));
	}
}
