/*
 * Login screen with two sign-in paths: a Tencent SDK login and a WebViewActivity authorization
 * started for a result. On SDK success, BaseUiListener stores the raw login JSON and requests
 * simple user info. BaseApiListener routes that reply through showResult, which posts to the main
 * thread, builds a UserInfo from both JSON strings, saves id and name, closes the earlier screens,
 * reopens MainActivity and finishes itself. The web path skips saving and does the same closing in
 * onResultForAuthActivity. The starting intent must carry extras with a "page" string.
 */
package com.veltanor.gamefile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanor.gamefile.R;
import com.veltanor.gamefile.activity.base.BaseActivity;
import com.veltanor.gamefile.bean.SaveConstant;
import com.veltanor.gamefile.bean.UserInfo;
import com.veltanor.gamefile.util.Constant;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	private Tencent mTencent;
	private TextView mMessageText;
	/**
	 * Reference to this activity, used as the Context for the Tencent instance.
	 */
	final Context ctxContext = this;
	private Handler mHandler;
	/**
	 * Raw JSON from the SDK login; showResult saves only when this is non-empty, so it is set
	 * before the user info request is sent.
	 */
	private String loginResult;
	public static final int REQUEST_AUTH_ACTIVITY_CODE = 1;
	/**
	 * Tag that marks a successful user info reply in showResult; every other tag only updates the
	 * message text.
	 */
	private static final String USER_INFO = "IRequestListener.onComplete:";
	/**
	 * Value of the "page" extra; "1" means only MainActivity has to be closed after login.
	 */
	String pageName;
	SaveConstant saveConstant = new SaveConstant();
	Button btn_sina;
	ImageView btn_qq;
	String token;
	long uid;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mTencent = Tencent.createInstance("QQ_APP_ID", ctxContext);
		// The handler is created on the main thread, so showResult's posts run there; init must
		// follow setContentView because it looks up views.
		mHandler = new Handler(); init();
	}
	private void init() {
		pageName  = getIntent().getExtras().getString("page");
		btn_qq = (ImageView) findViewById(R.id.qq_login);
		btn_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// QQ login starts only when CheckNetwork returns true; otherwise the click does
				// nothing.
				if (CheckNetwork()) {
					onQQClickLogin();
				}
			}
		});
		btn_sina = (Button) findViewById(R.id.sina_login);
		btn_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击sina微博登陆
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, WebViewActivity.class);
				// The reply arrives in onActivityResult under REQUEST_AUTH_ACTIVITY_CODE.
				startActivityForResult(intent, REQUEST_AUTH_ACTIVITY_CODE);
			}
		});
		this.mMessageText = ((TextView) findViewById(R.id.message_tv));
	}
	/**
	 * With a valid session, this logs out and calls itself, relying on logout to invalidate the
	 * session so the second call reaches login.
	 */
	private void onQQClickLogin() {
		//如果session无效
		if (!mTencent.isSessionValid()) {
			// Empty override; the work on success is done in BaseUiListener.onComplete.
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
				}
			};
			//登陆授权
			int i = mTencent.login(this, "get_simple_userinfo", listener);
			Log.i("------------", "///" + i);
		} else {
			mTencent.logout(this);
			onQQClickLogin();
		}
	}
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			//登陆成功
			loginResult = response.toString();
			mMessageText.setText(response.toString());
			// doComplete runs before the user info request, and onClickUserInfo sends that request
			// only when ready() passes.
			doComplete(response); onClickUserInfo();
		} 
		//执行具体响应，子类实现
		protected void doComplete(JSONObject values) {
		}
		@Override
		public void onError(UiError e) {
			// Errors and cancel use tags other than USER_INFO, so nothing is saved and no screen
			// is closed.
			showResult("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}
		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}
	/**
	 * Posting to mHandler makes the UI updates and activity finishing run on the thread that
	 * created it in onCreate.
	 */
	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMessageText.setText(msg);
				System.out.println("----------msg---------"+msg);
				
				// Saving and navigation happen only for the user info reply, and only when both msg
				// and loginResult are non-empty. Errors and onCancel only set the message text.
				if (USER_INFO.equals(base) && msg !=null && !"".equals(msg) && loginResult !=null && !"".equals(loginResult)) {
					// Combines the stored login JSON with the user info reply; only the resulting
					// id and name are kept.
					UserInfo user =  new UserInfo(loginResult, msg);
					saveInfo(user.id, user.name);
					//判断运行哪个页面返回的界面
					if (pageName.toString() !=null && !"".equals(pageName) && pageName.equals("1")) {
						MainActivity.context.finish();
						openAnimActivity(MainActivity.class);
						LoginActivity.this.finish();
					}else {	
						MainActivity.context.finish();
						FileDetailsActivity.context.finish();
						openAnimActivity(MainActivity.class);
						
						LoginActivity.this.finish();
					}
				}
			}
		});
	}
	/**
	 * When the session is invalid or there is no openId, this shows a toast and returns false, so
	 * no request is sent.
	 */
	private boolean ready() {
		boolean ready = mTencent.isSessionValid() && mTencent.getOpenId() != null; if (!ready) Toast.makeText(this, "login and get openId first, please!", Toast.LENGTH_SHORT).show(); 
		return ready;
	}
	/**
	 * Keeps the scope and re-auth flag used when a reply asks for re-authorization.
	 */
	private class BaseApiListener implements IRequestListener {
		private String mScope = "all";
		private Boolean mNeedReAuth = false;
		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}
		@Override
		public void onComplete(JSONObject response, Object state) {
			// Only a reply with return code 0 goes to showResult as user info and becomes UserInfo's
			// second argument; any other reply is shown as an error.
			showResult(response.optInt("ret", -1) == 0 ? USER_INFO : "IRequestListener.onError:", response.toString());
			// Runs after showResult; onClickUserInfo passes needReAuth false, so that request
			// never triggers reAuth.
			doComplete(response, state); 
			
		}
		//子类复写这个方法
		protected void doComplete(JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				// ret指明错误码，100030时需要重新授权
				if (ret == 100030 && mNeedReAuth) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// A new BaseUiListener means a successful reAuth requests user info
							// again.
							mTencent.reAuth(LoginActivity.this, mScope,
									new BaseUiListener());
						}}; LoginActivity.this.runOnUiThread(r);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without "ret" is only logged here; onComplete has already shown it as an
				// error, because optInt fell back to -1.
				Log.e("logintest", response.toString());
			}
		}
		/**
		 * Each exception callback passes its message to showResult under a non-USER_INFO tag, so
		 * only the text changes.
		 */
		@Override	public void onIOException(IOException e, Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
		}
		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}
		@Override
		public void onJSONException(JSONException e, Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {
			showResult("IRequestListener.onConnectTimeoutException:",
					arg0.getMessage());
		}
		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {
			showResult("IRequestListener.SocketTimeoutException:",
					arg0.getMessage());
		}
		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
			showResult("IRequestListener.onUnknowException:", arg0.getMessage());
		}
		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {	
			showResult("IRequestListener.HttpStatusException:", arg0.getMessage());
			}
		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
			showResult("IRequestListener.onNetworkUnavailableException:", arg0.getMessage());
		}
		
	}
	/**
	 * 获取用户信息
	 */
	private void onClickUserInfo() {
		if (ready()) {
			// Asynchronous GET; its scope name is kept for a possible reAuth.
			mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false), null);
		} 
	}
	//为登陆activity注册回调函数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//根据requestCode来判断是那个activity的回调
		switch (requestCode) {
		case REQUEST_AUTH_ACTIVITY_CODE:
			onResultForAuthActivity(resultCode);
			break;
		// Other request codes are ignored.
		default:
			break;
		}
	}
	//为WebViewActivity的回调函数
	private void onResultForAuthActivity(int resultCode) {
		switch (resultCode) {
		// Only RESULT_OK acts; any other result leaves this screen open, and this path never calls
		// saveInfo.
		case RESULT_OK:
			if (pageName.toString() !=null && !"".equals(pageName) && pageName.equals("1")) {
				MainActivity.context.finish();
				openAnimActivity(MainActivity.class);
				LoginActivity.this.finish();
			}else {	
				MainActivity.context.finish();
				FileDetailsActivity.context.finish();
				openAnimActivity(MainActivity.class);
				
				LoginActivity.this.finish();
			}
			
			break;
		}
	}
	/**
	 * Sets the static Constant fields, then writes the same values to the "gamefile" preferences
	 * under "id" and "name".
	 */
	public void saveInfo(String id, String name) {
		Constant.UID_VALUE = id;
		Constant.NAME_VALUE = name;
		saveConstant.setPreference(LoginActivity.this, "gamefile","id", Constant.UID_VALUE);
		saveConstant.setPreference(LoginActivity.this, "gamefile","name", Constant.NAME_VALUE);
	}
	@Override
	public void onResume() {
		// Analytics session tracking, paired with the call in onPause.
		super.onResume(); MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause(); MobclickAgent.onPause(this);
	}
}
