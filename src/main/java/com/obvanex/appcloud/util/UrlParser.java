/*
 * Static helpers that compare and take apart URLs by plain string search, with no full parsing or
 * validation.
 */
package com.obvanex.appcloud.util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParser {

	/**
	 * 非空、非空白、也不是"null"的字符串
	 */
	public static boolean urlValid(String s) {
		return s != null && s.trim().length() != 0 && !s.trim().equalsIgnoreCase("null");
	}

	/**
	 * 去掉锚点和末尾的"/"后比较；任一为null时不同
	 */
	public static boolean judgeUrlTheSame(String a, String b) {
		return a != null && b != null && normalize(a).equals(normalize(b));
	}

	private static String normalize(String url) {
		url = url.trim();
		int index = url.indexOf('#');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * url的域名（小写，不含协议、端口和路径），无法取得时为null
	 */
	public static String getMainDomainUrl(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf("://");
		if (index < 0) {
			return null;
		}
		String host = url.substring(index + 3);
		for (char c : new char[] { '/', '?', '#' }) {
			if (host.indexOf(c) >= 0) {
				host = host.substring(0, host.indexOf(c));
			}
		}
		if (host.indexOf(':') >= 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		return host.length() == 0 ? null : host.toLowerCase();
	}

	/**
	 * url中最后一个"?"之后的参数，从不返回null
	 */
	public static Map<String, String> urlParams(String url) {
		Map<String, String> params = new HashMap<String, String>();
		if (url == null || url.lastIndexOf('?') < 0) {
			return params;
		}
		// Only text after the last '?' counts: "a?x=1?y=2&z" gives {y=2, z=""}.
		String query = url.substring(url.lastIndexOf('?') + 1);
		if (query.indexOf('#') >= 0) {
			query = query.substring(0, query.indexOf('#'));
		}
		for (String pair : query.split("&")) {
			// Empty pieces from "&&" or a trailing '&' are skipped; a repeated key keeps its last
			// value.
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			try {
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				// URLDecoder throws on a bad % escape such as "a%zz", and the raw pair is then
				// kept undecoded.
				params.put(key, value);
			}
		}
		return params;
	}
}
