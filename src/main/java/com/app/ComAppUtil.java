/*
 * Builds the JSON error reply returned to the front end, with success set to false and an
 * errorMessage chosen from the throwable.
 */
package com.app;

import com.ibm.json.java.JSONObject;

import psdi.util.MXException;

/**
 * 行動端 API 共用函式。
 */
public class ComAppUtil {

	/** 例外轉為回傳前端的 JSON：{"success": false, "errorMessage": 訊息} */
	public static String handleErrorException(Throwable t) {
		JSONObject json = new JSONObject();
		json.put("success", false);
		if (t == null) {
			json.put("errorMessage", "發生未知的錯誤");
		} else {
			// Only an MXException uses getMessage alone; any other throwable uses toString, which
			// prefixes the class name.
			json.put("errorMessage", t instanceof MXException ? t.getMessage() : t.toString());
		}
		return json.toString();
	}
}
