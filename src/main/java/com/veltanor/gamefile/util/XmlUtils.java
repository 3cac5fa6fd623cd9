/*
 * Downloads an XML document over HTTP, parses it with SAX and reports the outcome to an Android
 * Handler. readNetFile builds the reader and attaches an UpdateHandler only when flog equals
 * Constant.UpdateHandler. It fetches the stream with downLoadFromUrl, then posts a message whose
 * what is the caller's MessageType and whose arg2 is 200 after a successful parse.
 */
package com.veltanor.gamefile.util;

import android.os.Handler;
import android.os.Message;

import com.veltanor.gamefile.entity.xml.UpdateHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 
 * 更新的工具类
 * 
 * */

public class XmlUtils {

	BufferedReader buffer = null;
	
	private URL url = null;

	/**
	 * 读取网络上更新的XML文件信息
	 * 
	 * @param path  请求的地址
	 * @param flog  
	 * */
	public void readNetFile(String path, String flog,Handler handler,int MessageType) {
		try {
			// 得到SAX解析器的工厂实例
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			XMLReader reader = parser.getXMLReader(); // 新建一个SAXReader对象
			// 不解析外部实体
			try {
				// With external entities off, the parser fetches or reads nothing the document
				// names; a parser that rejects these features keeps its defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持这些特性时沿用默认设置
			}
			// Any other flog leaves no content handler, so the document is parsed but nothing is
			// collected.
			if (Constant.UpdateHandler.equals(flog))
				reader.setContentHandler(new UpdateHandler());
			// 将书写好的Handler指定给Reader
			
			Message message = new Message();
			message.what = MessageType;

			BufferedInputStream stream = downLoadFromUrl(path);

			// If the download returned null or parsing throws, arg2 keeps Message's default of 0,
			// and the message is still sent.
			try {
				reader.parse(new InputSource(stream));
				message.arg2 = 200;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The handler gets a message only if parser setup succeeded; an exception before this
			// point is only printed.
			handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 开始执行下载的地址
	 * */
	public BufferedInputStream downLoadFromUrl(String urlStr) throws TimeoutException, InterruptedException {
		StringBuffer sb = new StringBuffer(8192);
		BufferedInputStream bis = null;
		if (buffer != null) {
			try {
				buffer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		try {
			
			// A 200 reply returns the buffered stream at once. Otherwise the method waits one
			// second and reads the code again: a 200 then loops with a new connection, and
			// anything else exits with null.
			while (true) {
				url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// Only the connect phase is limited, to 1 s; no read timeout is set.
				conn.setConnectTimeout(1000);  

				if (conn.getResponseCode() == 200) {
					bis = new BufferedInputStream(conn.getInputStream()); // 读取网络文件流
					break;
				} else {
					Thread.sleep(1000);
					if (conn.getResponseCode() != 200)
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bis;
	}

}
