// Stand-in for the QQ sign-in SDK (the QQ app and Tencent's servers are not rebuilt), which no
// registry serves. The phone's QQ account is the one that the system properties qq.openid and
// qq.nickname name; with none set, sign-in is cancelled, as by a user who backs out.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.net.SocketTimeoutException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private String openId;
	private String accessToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getOpenId() {
		return openId;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		String account = System.getProperty("qq.openid");
		if (account == null) {
			listener.onCancel();
			return -1;
		}
		try {
			JSONObject response = new JSONObject().put("ret", 0).put("openid", account)
					.put("access_token", UUID.randomUUID().toString());
			openId = account;
			accessToken = response.getString("access_token");
			listener.onComplete(response);
			return 0;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
	}

	/**
	 * Answers off the main thread, as the SDK does; only user/get_simple_userinfo is asked. The
	 * system property qq.ret sets the answer's return code (0 when unset), or "timeout" for an
	 * answer that never comes.
	 */
	public void requestAsync(String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		final String nickname = System.getProperty("qq.nickname");
		final String ret = System.getProperty("qq.ret", "0");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if ("timeout".equals(ret)) {
						listener.onSocketTimeoutException(new SocketTimeoutException("Read timed out"), state);
					} else if (!"0".equals(ret)) {
						listener.onComplete(new JSONObject().put("ret", Integer.parseInt(ret)).put("msg", "error"), state);
					} else {
						listener.onComplete(new JSONObject().put("ret", 0).put("nickname", nickname), state);
					}
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}).start();
	}
}
