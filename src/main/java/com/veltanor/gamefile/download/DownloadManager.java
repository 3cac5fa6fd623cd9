/*
 * Streams an HTTP GET response into a file in 8 KB chunks. It reports whether the number of bytes
 * written matches the Content-Length the server advertised.
 */
package com.veltanor.gamefile.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

	/**
	 * 下载url到file，文件夹不存在时新建
	 * 
	 * @return 完整写入响应内容时为true
	 */
	public static boolean downloadFile(File file, String url) {
		// Missing folders on the path are created first so that the FileOutputStream can open the
		// target.
		file.getParentFile().mkdirs();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// The value is -1 when the server sends no Content-Length, and the check at the end
			// uses that case.
			long length = conn.getContentLengthLong();
			long written = 0;
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					written += len;
				}
			}
			// If length is 5000 and 5000 bytes were written, the result is true; if the stream
			// stopped at 4096, it is false; with no header (-1), any completed read passes.
			return length < 0 || written == length;
		} catch (IOException e) {
			e.printStackTrace();
			// Connect or read timeouts of 10 s also end up here as an IOException and give false.
			return false;
		}
	}
}
