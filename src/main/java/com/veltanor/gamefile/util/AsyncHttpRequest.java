package com.veltanor.gamefile.util;

import android.content.Context;
import android.os.AsyncTask;

import com.veltanor.gamefile.bean.HttpResult;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Runs HttpUtil GET or POST calls on an AsyncTask and hands each HttpResult back to the Context,
 * which must implement HttpRequestListener. The public send methods pack url, method and nickName
 * into a three-string array that doInBackground unpacks in that order. The nickName rides along
 * into the result, letting the listener match a reply to its request.
 */
public class AsyncHttpRequest 
{
	private Context context = null;

	public AsyncHttpRequest(Context context) {
		this.context = context;
	}

	public void sendGet(final String url){
		this.sendGet(url,"");
	}
	public void sendGet(final String url,String nickName ){
		MyAsyncTask mytask = new MyAsyncTask(context);
		String	[]	params = {url,"GET",nickName};
		mytask.execute(params);
	}
	public void sendPost(final String url,final List<NameValuePair> post_params){
		this.sendPost(url,post_params,"");
	}
	public void sendPost(final String url, final List<NameValuePair> post_params,String nickName) {
		String []	params = {url,"POST",nickName};
		MyAsyncTask mytask = new MyAsyncTask(context, post_params);
		mytask.execute(params);
	}
	class MyAsyncTask extends AsyncTask<String, Void, HttpResult> {
		List<NameValuePair> post_params = null;
		HttpUtil http = null;
		HttpRequestListener listener;

		public MyAsyncTask(Context context) {
			http = new HttpUtil();
			// Casts the Context, so one that does not implement HttpRequestListener throws
			// ClassCastException here, inside sendGet or sendPost, before any request is sent.
			listener = (HttpRequestListener)context;
		}
		
		public MyAsyncTask(Context context, List<NameValuePair> post_params) {
			this.post_params = post_params;
			http = new HttpUtil();
			listener = (HttpRequestListener)context;
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			String url = params[0];
			String option = params[1];
			String nickName = params[2];
			
			// Any option other than exactly "POST" is sent as a GET.
			return (option.equals("POST") ? http.sendPost(url, post_params,nickName):
				http.sendGet(url,nickName));
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the listener may update views directly.
			listener.onCallBack(result);
		}
	}

	public interface HttpRequestListener {
		void onCallBack(HttpResult result);

	}
}
