package common.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * 前端傳回的資料中，特殊字元以 HTML 字元參照送出 (如 &amp;quot;、&amp;#39;)，於此還原。
 */
public class HtmlUnescaper {

	/** 還原 HTML 字元參照；null 傳回 null。 */
	public static String restoreOriginalString(String str) {
		// Only HTML 4 entities are undone; all other text passes through unchanged.
		return StringEscapeUtils.unescapeHtml4(str);
	}
}
