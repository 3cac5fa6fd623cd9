/*
 * SAX handler that builds an UpdateBean from an <update> document. Text inside each element
 * collects in a buffer, and when a version, url or describe element closes, that text is trimmed
 * and copied into the bean. The bean lives in a static field that every startDocument replaces, so
 * callers read UpdateHandler.updateBean after the parse. Parses share that one field, and Phone
 * resets it to null before each test.
 */
package com.veltanor.gamefile.entity.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析更新描述：
 * &lt;update&gt;&lt;version/&gt;&lt;url/&gt;&lt;describe/&gt;&lt;/update&gt;
 */
public class UpdateHandler extends DefaultHandler {
	/**
	 * Static, so the result outlives the handler instance and carries over between parses until
	 * the next document replaces it.
	 */
	public static UpdateBean updateBean;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() {
		updateBean = new UpdateBean();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at every start tag keeps only the text after the most recent opening tag, so
		// leaf elements get just their own content.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several pieces, so they are appended rather than
		// assigned.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Element names are matched on qName; any other element's text is dropped at its next
		// start tag.
		if ("version".equals(qName)) {
			updateBean.version = text.toString().trim();
		} else if ("url".equals(qName)) {
			updateBean.versionUrl = text.toString().trim();
		} else if ("describe".equals(qName)) {
			updateBean.versionDescribe = text.toString().trim();
		}
	}

	public static class UpdateBean {
		private String version, versionUrl, versionDescribe;

		public String getVersion() {
			return version;
		}

		public String getVersionUrl() {
			return versionUrl;
		}

		public String getVersionDescribe() {
			return versionDescribe;
		}
	}
}
