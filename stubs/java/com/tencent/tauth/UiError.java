// Stand-in for the QQ sign-in SDK's error, which no registry serves.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
