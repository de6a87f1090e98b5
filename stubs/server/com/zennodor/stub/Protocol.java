/*
 * Payment host stand-in: the protocol values the app and this server share, read from the app's
 * own src/main/res/values/arrays.xml (rs, DBv, po, pm, te, ...), so both always agree.
 */
package com.zennodor.stub;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Protocol {

	private static Map<String, String[]> arrays;

	private Protocol() {
	}

	/** The string array {@code name} as the app reads it from R.array. */
	public static synchronized String[] array(String name) {
		if (arrays == null) {
			arrays = load(new File(System.getProperty("zennodor.basedir", "."), "src/main/res/values/arrays.xml"));
		}
		String[] values = arrays.get(name);
		if (values == null) {
			throw new IllegalArgumentException("no array " + name);
		}
		return values;
	}

	private static Map<String, String[]> load(File file) {
		try {
			Map<String, String[]> result = new HashMap<>();
			NodeList lists = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("string-array");
			for (int i = 0; i < lists.getLength(); i++) {
				Element list = (Element) lists.item(i);
				NodeList items = list.getElementsByTagName("item");
				String[] values = new String[items.getLength()];
				for (int j = 0; j < values.length; j++) {
					values[j] = unescape(items.item(j).getTextContent());
				}
				result.put(list.getAttribute("name"), values);
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	/** aapt's string escapes, as the app sees the value. */
	static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			} else if (c != '"') {
				out.append(c);
			}
		}
		return out.toString();
	}
}
