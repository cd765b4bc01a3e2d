/*
 * Checks that /CmmsSisDataServlet.do filters ZZ_CMMS_TUV_SIS_DATA by the dept and year query
 * parameters and wraps the rows in a STATUS and data object, or answers an ERROR STATUS with a
 * TITLE when a parameter is missing.
 */
package pridavo.servlet.tuv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class CmmsSisDataServletTest {

	@Test
	void answersTheRowsOfTheDepartmentAndYear() throws Exception {
		// Of the three rows, only WO1 matches both D100 and 2025; WO2 differs by year and WO3 by
		// department, so a size of 1 tests both filters.
		WebApp.sql("insert into ZZ_CMMS_TUV_SIS_DATA (ZZ_CMMS_TUV_SIS_DATAID, WONUM, DESCRIPTION, F_OWNERDEPT, TARGSTARTDATE) values (?,?,?,?,?)",
				1, "WO1", "安全儀錶檢測", "D100", Timestamp.valueOf("2025-03-04 09:00:00"));
		WebApp.sql("insert into ZZ_CMMS_TUV_SIS_DATA (ZZ_CMMS_TUV_SIS_DATAID, WONUM, DESCRIPTION, F_OWNERDEPT, TARGSTARTDATE) values (?,?,?,?,?)",
				2, "WO2", "other year", "D100", Timestamp.valueOf("2024-03-04 09:00:00"));
		WebApp.sql("insert into ZZ_CMMS_TUV_SIS_DATA (ZZ_CMMS_TUV_SIS_DATAID, WONUM, DESCRIPTION, F_OWNERDEPT, TARGSTARTDATE) values (?,?,?,?,?)",
				3, "WO3", "other dept", "D200", Timestamp.valueOf("2025-05-04 09:00:00"));

		JSONObject answer = JSONObject.parse(WebApp.post("/CmmsSisDataServlet.do?dept=D100&year=2025", ""));

		assertEquals("SUCCESS", answer.get("STATUS"));
		JSONArray data = (JSONArray) answer.get("data");
		assertEquals(1, data.size());
		JSONObject row = (JSONObject) data.get(0);
		assertEquals("WO1", row.get("WONUM"));
		assertEquals("安全儀錶檢測", row.get("DESCRIPTION"));
		// TARGSTARTDATE comes back as a date only, yyyy/MM/dd, with the 09:00 time dropped, and
		// the key column is left out of each row.
		assertEquals("2025/03/04", row.get("TARGSTARTDATE"));
		assertTrue(!row.containsKey("ZZ_CMMS_TUV_SIS_DATAID"));
	}

	@Test
	void refusesAMissingParameter() throws Exception {
		// Year is left off here, so the title names year.
		JSONObject answer = JSONObject.parse(WebApp.post("/CmmsSisDataServlet.do?dept=D100", ""));

		assertEquals("ERROR", answer.get("STATUS"));
		assertEquals(" 年份(year) 參數錯誤！", answer.get("TITLE"));
	}
}
