package com.veltanor.gamefile.util;

import com.veltanor.gamefile.bean.HttpResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends blocking GET and form-POST requests through one lazily built Apache HttpClient and packs
 * the outcome into an HttpResult. Both send methods take the shared client from getHttpClient and
 * execute the request. httpIsOk then turns the status and body into code and data: code 0 with the
 * body on HTTP 200, and otherwise the status code with null data. A transport or encoding error
 * gives -1. The nickName argument is copied into the result untouched.
 */
public class HttpUtil 
{
	public static final int MAX_TOTAL_CONNECTIONS = 800;
	public static final int WAIT_TIMEOUT = 10000;
	public static final int MAX_ROUTE_CONNECTIONS = 800;
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 10000;
	/**
	 * Shared by all instances; created on first use by getHttpClient and reused afterwards.
	 */
	private static HttpClient client = null;
	private static final String CHARSET = "UTF-8";
	
	public static HttpClient getHttpClient() {
		// Built once with 10 s connect and read timeouts, HTTP/1.1, UTF-8 content and
		// expect-continue. The ThreadSafeClientConnManager lets requests from several background
		// threads share this one client.
		if (client == null) {
			HttpParams params = new BasicHttpParams();
            
			// 设置参数
			params.setIntParameter("http.socket.timeout",READ_TIMEOUT);
			params.setIntParameter("http.connection.timeout", CONNECT_TIMEOUT);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, CHARSET);
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams.setUserAgent(
				params,
				"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) "
				+ "AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
			// 设置协议
			SchemeRegistry schReg = new SchemeRegistry();
			
			// Only the http and https schemes are registered, with default ports 80 and 443; an
			// explicit port in the URL overrides the default.
			schReg.register(new Scheme("http",  
                    PlainSocketFactory.getSocketFactory(), 80));  
            schReg.register(new Scheme("https",  
                    SSLSocketFactory.getSocketFactory(), 443));  
			
			// 使用线程安全的链接管理器
			ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			client = new DefaultHttpClient(conMgr, params);
		}
		return client;
	}

	public HttpResult sendGet(final String url,String nickName) {
		HttpGet request = new HttpGet(url);
		HttpResult httpResult = new HttpResult();
		httpResult.setNickName(nickName);
		client = getHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// The url is recorded only after execute returns, so a GET that fails to connect
			// leaves it unset; sendPost records it first.
			httpResult.setUrl(url);
			Integer code = response.getStatusLine().getStatusCode();
			
			httpIsOk(response, httpResult, code);
		} catch (ClientProtocolException e) {
			httpResult.setCode(-1);
			e.printStackTrace();
		} catch (IOException e) {
			httpResult.setCode(-1);
			e.printStackTrace();
		}
	    return httpResult;
	}
	
	public HttpResult sendGet(final String url) {
		return this.sendGet(url,"");
	}
	
	private void httpIsOk(HttpResponse response, HttpResult httpResult, Integer code)
			throws IOException {
		if (code == 200) {
			httpResult.setData(EntityUtils.toString(response.getEntity()));
			httpResult.setCode(0);
		} else {
			// A status of 0 is mapped to -1 so that 0 keeps meaning success; e.g. a 404 yields
			// code 404 and null data.
			httpResult.setCode(code == 0 ? Integer.valueOf(-1) : code);
			httpResult.setData(null);
			// Reading the unused body to its end returns the connection to the pooled manager for
			// reuse.
			EntityUtils.consume(response.getEntity());
		}
	}

	public HttpResult sendPost(final String url, final List<NameValuePair> params,String nickName ) {
		HttpResult result = new HttpResult();
		result.setUrl(url);
		result.setNickName(nickName);
		HttpPost request = new HttpPost(url);
		client = getHttpClient();
		try {
			
			HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
			request.setEntity(entity);

			HttpResponse response = client.execute(request);
			Integer code = response.getStatusLine().getStatusCode();
			httpIsOk(response, result, code);
		} catch (UnsupportedEncodingException e) {
			result.setCode(-1);
			e.printStackTrace();
		} catch (IOException e) {
			result.setCode(-1);
			e.printStackTrace();
		}
		return result;
	}
	public HttpResult sendPost(final String url, final List<NameValuePair> params) {
		return this.sendPost(url, params, "");
	}

}
