package common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 字串共用函式。
 * 查詢條件傳到 URL 前先以 string2Unicode 轉成 \\uXXXX，再以 encode 做 URL 編碼；
 * 接收端以 decode、unicode2String 還原，兩組互為反函式。
 */
public class StringUtil {

	/** null 或空白字串 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** null 轉為空字串 */
	public static String getStringNonNull(String str) {
		return str == null ? "" : str;
	}

	/** Y、YES、1、TRUE 為是 */
	public static boolean isYesOrNo(String str) {
		// A null or blank value counts as no before any trimming.
		if (isEmpty(str)) return false;
		String s = str.trim();
		// Case is ignored except for "1". For example, " yes " counts as yes and "2" counts as no.
		return s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equals("1") || s.equalsIgnoreCase("TRUE");
	}

	/** URL 編碼 (UTF-8) */
	public static String encode(String str) {
		if (str == null) return null;
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** URL 解碼 (UTF-8)，encode 的反函式 */
	public static String decode(String str) {
		if (str == null) return null;
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 每個字元轉為 \\uXXXX，結果只含 ASCII，重複 URL 解碼也不變 */
	public static String string2Unicode(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/** \\uXXXX 轉回字元，string2Unicode 的反函式；其他字元不變 */
	public static String unicode2String(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
				try {
					// If the four characters are not hex, parsing fails and the backslash is
					// copied as a plain character.
					sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: keep the text as it is
				}
			}
			sb.append(str.charAt(i++));
		}
		return sb.toString();
	}
}
