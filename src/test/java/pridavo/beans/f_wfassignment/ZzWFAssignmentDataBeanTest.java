/*
 * AGREE_WF and REJECT_WF act on the ticked rows of WFASSIGN_TABLE. Three active assignments are
 * made on one order. Agreeing records ACCEPTED 1, and rejecting records ACCEPTED 0. An assignment
 * completed after being ticked fails, and its order number appears in the failure message.
 */
package pridavo.beans.f_wfassignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzWFAssignmentDataBeanTest {

	@Test
	void agreesOrRejectsTheTickedAssignmentsAndNamesTheFailures() throws Exception {
		WebApp.user("WA20", "D20");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM) values (?,?)", 20010, "WO2001");
		// WFID equals the assignment id, so each WFTRANSACTION is looked up by the same number
		// that was ticked.
		for (long id : new long[] { 20011, 20012, 20013 })
			WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?,?,?,?)",
					id, "WO", id, 1, "WORKORDER", 20010, "WA20", "ACTIVE");
		Ui ui = new Ui("WA20", "F_WFASSIGNMENT");

		ui.tick("WFASSIGN_TABLE", 20011);
		assertTrue(ui.fire("AGREE_WF", "WFASSIGN_TABLE").contains("message: 工作流程批次處理完成。"));
		assertEquals(1, WebApp.value("select ACCEPTED from WFTRANSACTION where WFID=20011"));

		ui.tick("WFASSIGN_TABLE", 20012);
		ui.fire("REJECT_WF", "WFASSIGN_TABLE");
		assertEquals(0, WebApp.value("select ACCEPTED from WFTRANSACTION where WFID=20012"));

		ui.tick("WFASSIGN_TABLE", 20013);
		// The status changes after the tick, so AGREE_WF meets a non-active assignment. The
		// failure list names WO2001 followed by ", ".
		WebApp.sql("update WFASSIGNMENT set ASSIGNSTATUS='COMPLETE' where WFASSIGNMENTID=20013");
		assertTrue(ui.fire("AGREE_WF", "WFASSIGN_TABLE").contains("message: 下列單號的工作流程處理失敗：WO2001, "));
	}
}
