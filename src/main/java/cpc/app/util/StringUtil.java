/*
 * Thin delegates to common.util.StringUtil plus left zero padding.
 */
package cpc.app.util;

/**
 * 字串共用函式；查詢條件的編碼與 common.util.StringUtil 相同，接收端以其 decode、unicode2String 還原。
 */
public class StringUtil {

	/** null 或空白字串 */
	public static boolean isEmpty(String str) {
		return common.util.StringUtil.isEmpty(str);
	}

	/** null 轉為空字串 */
	public static String emptyStr(String str) {
		return common.util.StringUtil.getStringNonNull(str);
	}

	/** 左補 0 至指定位數，例：formatDigit("7", 4) = "0007" */
	public static String formatDigit(String str, int digitLength) {
		// Text already at or over digitLength is returned unchanged, so formatDigit("12345", 4)
		// gives 12345; a null str throws NullPointerException.
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < digitLength) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String string2Unicode(String str) {
		return common.util.StringUtil.string2Unicode(str);
	}

	public static String encode(String str) {
		return common.util.StringUtil.encode(str);
	}
}
