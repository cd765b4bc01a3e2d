/*
 * Tests work order app actions against rows built by wo(). Turnaround exports run only on a parent
 * order. The closed-order search is scoped to the user's department. The follow-up order question
 * leads to CREATEWO only on yes, and ROUTEWF starts the WO workflow.
 */
package pridavo.beans.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Work orders: turnaround exports, searches and the follow-up work order question. */
class CustPlusGWOAppBeanTest {

	/**
	 * Inserts a work order at site M70 that is not a task, with description 工單 followed by its
	 * number; parent is null for a top-level order.
	 */
	private static void wo(long uid, String wonum, String type, String parent, String status, String ownerDept) throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, F_WORKTYPE, PARENT, STATUS, WOCLASS, ISTASK, SITEID, F_OWNERDEPT, DESCRIPTION) values (?,?,?,?,?,'WORKORDER',0,'M70',?,?)",
				uid, wonum, type, parent, status, ownerDept, "工單" + wonum);
	}

	@Test
	void onlyATurnaroundParentExportsWithItsChildren() throws Exception {
		wo(7601, "TA76", "ATO", null, "INPRG", "D76");
		wo(7602, "TA76-1", "ATO", "TA76", "INPRG", "D76");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "7602");
		// TA76-1 has a parent, so both exports refuse it with the same not-a-turnaround-parent
		// message.
		assertTrue(ui.fire("TAWOEXP", null).contains("message: 工單TA76-1不是大修工單母工單"));
		assertTrue(ui.fire("EXPTAWO", null).contains("message: 工單TA76-1不是大修工單母工單"));

		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "7601");
		// On the parent, TAWOEXP2 shows no message, and EXPTAWO shows a URL whose part from
		// /webclient is fetched from the test server.
		assertTrue(!ui.fire("TAWOEXP2", null).contains("message:"));
		String url = ui.fire("EXPTAWO", null);
		url = url.substring(url.indexOf("url: ") + 5).split("\n")[0];
		String sheet = new String(WebApp.get(url.substring(url.indexOf("/webclient"))), StandardCharsets.UTF_8);
		// The sheet holds a cell for the parent and, for the child, its number followed by its
		// parent's number.
		assertTrue(sheet.contains("<td>TA76</td>") && sheet.contains("<td>TA76-1</td><td>TA76</td>"), sheet);
	}

	@Test
	void theClosedSearchListsTheDepartmentsClosedOrCancelledOrders() throws Exception {
		// The user's department D77 decides what SEARCH_CLS lists: C762 is closed but belongs to
		// D78, and C763 belongs to D77 but is in progress; SEARCH_ALL lists them both.
		WebApp.user("WO76", "D77");
		wo(7611, "C761", "CM", null, "CLOSE", "D77");
		wo(7612, "C762", "CM", null, "CLOSE", "D78");
		wo(7613, "C763", "CM", null, "INPRG", "D77");
		Ui ui = new Ui("WO76", "PLUSGWO");
		String shown = ui.fire("SEARCH_CLS", "results_showlist");
		assertTrue(shown.contains("WONUM=C761 ") && !shown.contains("WONUM=C762 ") && !shown.contains("WONUM=C763 "), shown);
		shown = ui.fire("SEARCH_ALL", "results_showlist");
		assertTrue(shown.contains("WONUM=C762 ") && shown.contains("WONUM=C763 "), shown);
	}

	@Test
	void aFollowUpOrderIsAskedForAndTheOrderRoutes() throws Exception {
		wo(7621, "W7621", "CM", null, "INPRG", "D76");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "7621");
		assertTrue(ui.fire("ZZ_CREATEWO_CHECK", null).contains("question: 是否新增協辦單？"));
		// Answering no must not start CREATEWO; the check is fired again so that the yes answer
		// has a question to reply to.
		assertTrue(!ui.event("event", "answer", "value", "no").contains("event: CREATEWO"));
		ui.fire("ZZ_CREATEWO_CHECK", null);
		assertTrue(ui.event("event", "answer", "value", "yes").contains("event: CREATEWO PLUSGWO"));

		ui.fire("ROUTEWF", null);
		// Routing starts a workflow instance for the order whose process name is WO.
		assertEquals("WO", WebApp.value("select PROCESSNAME from WFINSTANCE where OWNERTABLE='WORKORDER' and OWNERID=7621"));
	}
}
