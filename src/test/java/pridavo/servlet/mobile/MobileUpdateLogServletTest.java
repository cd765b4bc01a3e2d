/*
 * Checks that the mobile change log answers its five newest entries, newest first. Each entry
 * carries VERSION, BUILD_NUMBER, DESCRIPTION and a slash-separated UPDATE_DATE.
 */
package pridavo.servlet.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class MobileUpdateLogServletTest {

	@Test
	void answersTheFiveNewestChanges() throws Exception {
		// Row i falls in month i, for months one to seven, so the five newest are rows 7, 6, 5, 4
		// and 3 in that order.
		for (int i = 1; i <= 7; i++)
			WebApp.sql("insert into ZZ_MOBILE_CHANGELOG (ZZ_MOBILE_CHANGELOGID, UPDATE_DATE, DESCRIPTION, VERSION, BUILD_NUMBER) values (?,?,?,?,?)",
					i, Timestamp.valueOf("2026-0" + i + "-01 08:00:00"), "修正 " + i, "1." + i, "10" + i);

		JSONArray logs = JSONArray.parse(WebApp.post("/MobileUpdateLog.do", ""));

		assertEquals(5, logs.size());
		JSONObject newest = (JSONObject) logs.get(0);
		assertEquals("1.7", newest.get("VERSION"));
		assertEquals("107", newest.get("BUILD_NUMBER"));
		assertEquals("修正 7", newest.get("DESCRIPTION"));
		// The date is formatted as year/month/day with slashes and zero padding, so only the start
		// of the string is compared.
		assertTrue(((String) newest.get("UPDATE_DATE")).startsWith("2026/07/01"));
		assertEquals("1.3", ((JSONObject) logs.get(4)).get("VERSION"));
	}
}
