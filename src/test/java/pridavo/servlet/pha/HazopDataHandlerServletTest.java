/*
 * Checks that /HazopDataHandler.do flattens a HAZOP node's failure, cause and impact rows into one
 * JSON array, one row per impact, and answers a titled error object when nodeId is absent.
 */
package pridavo.servlet.pha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class HazopDataHandlerServletTest {

	@Test
	void spreadsEachFailureOverItsCausesAndImpacts() throws Exception {
		WebApp.sql("insert into ZZ_HAZOP_REC_FAILURE (ZZ_HAZOP_REC_FAILUREID, ZZ_HAZOP_REC_NODEID, HAZOP_NO, REC_SEQ, NODE_FAILURE, DESCRIPTION) values (?,?,?,?,?,?)",
				7501, 75, "H-1", 1, "F1", "流量過高");
		WebApp.sql("insert into ZZ_HAZOP_REC_FAILURE (ZZ_HAZOP_REC_FAILUREID, ZZ_HAZOP_REC_NODEID, HAZOP_NO, REC_SEQ, NODE_FAILURE, DESCRIPTION) values (?,?,?,?,?,?)",
				7502, 75, "H-1", 2, "F2", "無原因");
		// Causes are inserted with SEQ 2 before SEQ 1, so seeing C1 first shows the answer is
		// ordered by SEQ, not by insertion.
		WebApp.sql("insert into ZZ_HAZOP_REC_CAUSE (ZZ_HAZOP_REC_CAUSEID, ZZ_HAZOP_REC_FAILUREID, SEQ, FAILURE_CAUSE) values (?,?,?,?)", 7511, 7501, 2, "C2");
		WebApp.sql("insert into ZZ_HAZOP_REC_CAUSE (ZZ_HAZOP_REC_CAUSEID, ZZ_HAZOP_REC_FAILUREID, SEQ, FAILURE_CAUSE) values (?,?,?,?)", 7512, 7501, 1, "C1");
		WebApp.sql("insert into ZZ_HAZOP_REC_IMPACT (ZZ_HAZOP_REC_IMPACTID, ZZ_HAZOP_REC_CAUSEID, SEQ, IMPACT_DESC, IMPACT_S_SEVERITY, ISLOPA) values (?,?,?,?,?,?)",
				7521, 7512, 1, "火災", 4, 1);
		WebApp.sql("insert into ZZ_HAZOP_REC_IMPACT (ZZ_HAZOP_REC_IMPACTID, ZZ_HAZOP_REC_CAUSEID, SEQ, IMPACT_DESC, IMPACT_S_SEVERITY, ISLOPA) values (?,?,?,?,?,?)",
				7522, 7512, 2, "停機", 2, 0);

		JSONArray rows = JSONArray.parse(WebApp.post("/HazopDataHandler.do", "{\"nodeId\":75}"));

		// Four rows: C1 spreads over its two impacts, C2 has no impacts yet keeps one row, and F2
		// with no causes keeps one row too.
		assertEquals(4, rows.size());
		JSONObject first = (JSONObject) rows.get(0);
		assertEquals("C1", first.get("FAILURE_CAUSE"));
		assertEquals("火災", first.get("IMPACT_DESC"));
		// A severity stored as the number 4 comes back as the text "4", and ISLOPA 1 and 0 come
		// back as booleans.
		assertEquals("4", first.get("IMPACT_S_SEVERITY"));
		assertEquals(Boolean.TRUE, first.get("ISLOPA"));
		// The failure's DESCRIPTION is renamed FAILURE_DESCRIPTION on each spread row.
		assertEquals("流量過高", first.get("FAILURE_DESCRIPTION"));
		assertEquals(Boolean.FALSE, ((JSONObject) rows.get(1)).get("ISLOPA"));
		JSONObject causeOnly = (JSONObject) rows.get(2);
		assertEquals("C2", causeOnly.get("FAILURE_CAUSE"));
		assertEquals(null, causeOnly.get("IMPACT_DESC"));
		JSONObject failureOnly = (JSONObject) rows.get(3);
		assertEquals("F2", failureOnly.get("NODE_FAILURE"));
		assertEquals(null, failureOnly.get("FAILURE_CAUSE"));
	}

	@Test
	void refusesARequestWithoutNodeId() throws Exception {
		JSONObject answer = JSONObject.parse(WebApp.post("/HazopDataHandler.do", "{}"));

		assertEquals("【錯誤】", answer.get("title"));
		assertEquals("未取得NodeId欄位資料，無法運作！", answer.get("content"));
	}
}
