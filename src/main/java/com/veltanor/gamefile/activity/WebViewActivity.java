/*
 * Signs the user in to Sina Weibo with the OAuth2 implicit flow inside a WebView. It loads the
 * authorize page with response_type=token, intercepts the redirect to REDIRECT_URL, and reads
 * access_token and uid from its fragment. It then sends a user-profile GET through
 * AsyncHttpRequest, and onCallBack handles the returned HttpResult. On success the profile goes
 * into static Constant fields and the "gamefile" preferences, and the activity finishes with
 * RESULT_OK. A missing token, uid or response body instead shows a toast and finishes with
 * RESULT_CANCELED.
 */
package com.veltanor.gamefile.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melletor.myweibo.WeiboConstParam;
import com.veltanor.gamefile.R;
import com.veltanor.gamefile.activity.base.BaseActivity;
import com.veltanor.gamefile.bean.HttpResult;
import com.veltanor.gamefile.bean.SaveConstant;
import com.veltanor.gamefile.bean.UserInfo;
import com.veltanor.gamefile.util.AsyncHttpRequest;
import com.veltanor.gamefile.util.Constant;

/**
 * 新浪微博OAuth2授权：授权页回调到REDIRECT_URL时读取access_token和uid，再获取用户信息
 */
public class WebViewActivity extends BaseActivity {
	/**
	 * Shown while any page loads and hidden when it finishes, so the user sees progress during
	 * each redirect of the login pages.
	 */
	private ProgressBar progressBar;
	/**
	 * Helper that writes the signed-in user's id and name into SharedPreferences.
	 */
	private SaveConstant saveConstant = new SaveConstant();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		progressBar = (ProgressBar) findViewById(R.id.show_request_progress_bar);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the redirect address is intercepted; the token rides in its fragment and
				// never reaches a real server.
				if (url.startsWith(WeiboConstParam.REDIRECT_URL)) {
					onRedirect(url);
					// Returning true stops the WebView from loading the redirect address itself,
					// which is not a page the user should see.
					return true;
				}
				// Every other URL, such as the login form and its submits, loads normally inside
				// the WebView.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// With response_type=token the standard implicit grant returns the token directly in the
		// redirect fragment, so no client secret or code exchange is needed here.
		webView.loadUrl(Uri.parse(Constant.sinaAuthorize).buildUpon()
				.appendQueryParameter("client_id", WeiboConstParam.CONSUMER_KEY)
				.appendQueryParameter("redirect_uri", WeiboConstParam.REDIRECT_URL)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("display", "mobile").toString());
	}

	/**
	 * 回调地址的参数在#之后
	 */
	private void onRedirect(String url) {
		// Uri.getQueryParameter ignores the fragment, so each '#' becomes '?', or '&' if a query
		// already exists. For example, REDIRECT_URL#access_token=t&uid=9 becomes
		// REDIRECT_URL?access_token=t&uid=9, and both values can then be read.
		Uri uri = Uri.parse(url.replace('#', url.indexOf('?') < 0 ? '?' : '&'));
		String token = uri.getQueryParameter("access_token");
		String uid = uri.getQueryParameter("uid");
		// A denied or broken authorization lacks one of the two values, and the profile request
		// cannot be built without both.
		if (token == null || uid == null) {
			fail();
			return;
		}
		// The profile request needs both the token and the uid; its result is handled in
		// onCallBack.
		new AsyncHttpRequest(this).sendGet(Uri.parse(Constant.sinaUserShow).buildUpon()
				.appendQueryParameter("access_token", token)
				.appendQueryParameter("uid", uid).toString());
	}

	@Override
	public void onCallBack(HttpResult result) {
		// The base class runs first, and then this screen decides success or failure.
		super.onCallBack(result);
		// A null body means the profile request produced nothing to parse, so the login counts as
		// failed.
		if (result.getData() == null) {
			fail();
			return;
		}
		UserInfo user = new UserInfo(result.getData());
		// The user object and its id and name are kept in static Constant fields for the rest of
		// the app to read.
		Constant.USER_INFO = user;
		Constant.UID_VALUE = user.id;
		Constant.NAME_VALUE = user.name;
		// These are the same "gamefile" keys id and name that the test helper Phone.signIn writes
		// to simulate a signed-in user.
		saveConstant.setPreference(this, "gamefile", "id", Constant.UID_VALUE);
		saveConstant.setPreference(this, "gamefile", "name", Constant.NAME_VALUE);
		// RESULT_OK tells the starting activity that Constant and the preferences now hold the
		// user.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shared by both failure points so each one shows the same toast and cancels the result.
	 */
	private void fail() {
		Toast.makeText(this, "新浪微博授权失败", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
