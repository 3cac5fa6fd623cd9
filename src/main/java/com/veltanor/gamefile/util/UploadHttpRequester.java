/*
 * POSTs a file as the raw application/zip request body through the shared client from HttpUtil. It
 * returns the reply text on status 200, or the marker "serverexception" in every other case.
 */
package com.veltanor.gamefile.util;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

public class UploadHttpRequester {

	/**
	 * 上传文件
	 * 
	 * @return 服务器的应答，上传失败时为"serverexception"
	 */
	public static String uploadFile(String actionUrl, String filePath, long size) {
		HttpPost request = new HttpPost(actionUrl);
		// The whole file is the entity, with no multipart wrapping, so the server receives the zip
		// bytes directly.
		request.setEntity(new FileEntity(new File(filePath), ContentType.create("application/zip")));
		try {
			HttpResponse response = HttpUtil.getHttpClient().execute(request);
			// The body is read before the status check, so the response entity is consumed
			// whatever the status turns out to be.
			String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return answer;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-200 status and any thrown exception both end up returning the same marker, so
		// callers cannot tell them apart.
		return "serverexception";
	}
}
