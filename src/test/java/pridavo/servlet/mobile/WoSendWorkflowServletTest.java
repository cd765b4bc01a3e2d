/*
 * Checks the mobile submit of a work order's active workflow assignment. The servlet completes the
 * assignment and records the memo on the transaction. The answer carries success with an info
 * message, or an error message. Calls without a key are refused. A second submit of the same order
 * fails because the assignment is no longer active, and orders that are not in progress or do not
 * exist are refused.
 */
package pridavo.servlet.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class WoSendWorkflowServletTest {

	@Test
	void routesTheWorkOrderInProgressAndRefusesOthers() throws Exception {
		WebApp.user("WS10", "D10");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS) values (?,?,?)", 10001, "WO1001", "INPRG");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS) values (?,?,?)", 10002, "WO1002", "COMP");
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?,?,?,?)",
				10003, "WO", 10004, 1, "WORKORDER", 10001, "WS10", "ACTIVE");

		assertTrue(WebApp.post("/WoSendWorkflow.do", "{\"personid\":\"WS10\",\"workorderid\":10001}").contains("not logged in"));
		String path = "/WoSendWorkflow.do?apikey=" + WebApp.apikey("WS10");

		// The key belongs to WS10 while the body names SYSADMIN. The assignment coded to WS10 is
		// still completed, with the memo 完成.
		JSONObject answer = JSONObject.parse(WebApp.post(path, "{\"personid\":\"SYSADMIN\",\"workorderid\":10001,\"wfMemo\":\"完成\"}"));
		assertEquals(Boolean.TRUE, answer.get("success"));
		assertEquals("成功呈核 1 筆。", answer.get("infoMessage"));
		assertEquals("COMPLETE", WebApp.value("select ASSIGNSTATUS from WFASSIGNMENT where WFASSIGNMENTID=10003"));
		assertEquals("完成", WebApp.value("select MEMO from WFTRANSACTION where WFID=10004 and TRANSTYPE='WFASSIGNCOMP'"));

		// The assignment was completed by the call above, so WS10 no longer has an active task on
		// WO1001 and the submit is counted as failed.
		answer = JSONObject.parse(WebApp.post(path, "{\"personid\":\"WS10\",\"workorderid\":10001,\"wfMemo\":\"\"}"));
		assertEquals("呈核失敗 1 筆。\n錯誤訊息：工單(WO1001)：無人員 WS10 的待辦任務\n", answer.get("errorMessage"));
		// WO1002 is COMP and not INPRG, so it is refused.
		assertEquals("狀態非進行中，無法呈核", JSONObject.parse(WebApp.post(path, "{\"personid\":\"WS10\",\"workorderid\":10002}")).get("errorMessage"));
		// No work order has ID 10099.
		assertEquals("查不到此工單資料", JSONObject.parse(WebApp.post(path, "{\"personid\":\"WS10\",\"workorderid\":10099}")).get("errorMessage"));
	}
}
