/*
 * Mutable holder for the outcome of one network request. The code is an Integer, so it may be
 * null, and WebViewActivity treats a null data string as a failed request.
 */
package com.veltanor.gamefile.bean;

/**
 * 网络请求的结果
 */
public class HttpResult {
	private Integer code;
	private String url;
	private String data;
	private String nickName;

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
