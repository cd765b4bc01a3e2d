/*
 * Covers the batch workflow dialog on PLUSGWO. Only work orders with an active workflow assignment
 * for the user are listed. The ticked orders must share one status. The chosen person and memo are
 * then used to push them, after a confirmation.
 */
package pridavo.beans.itpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzWoInspBatchDataBeanTest {

	/**
	 * Instance id id+1 is also the WFID, and the ACTIVE assignment id+2 goes to user. So order
	 * 30010 runs as WFID 30011, which is what the memo query uses.
	 */
	private static void order(long id, String status, String dept, String user) throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS, F_DEPT) values (?,?,?,?)", id, "WO" + id, status, dept);
		WebApp.sql("insert into WFINSTANCE (WFINSTANCEID, WFID, PROCESSNAME, OWNERTABLE, OWNERID, ACTIVE) values (?,?,?,?,?,?)", id + 1, id + 1, "WO", "WORKORDER", id, 1);
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?,?,?,?)",
				id + 2, "WO", id + 1, 1, "WORKORDER", id, user, "ACTIVE");
	}

	@Test
	void pushesTheTickedInspectionOrdersOfTheUser() throws Exception {
		WebApp.user("IB30", "D30");
		order(30010, "WASSIGN", "D30", "IB30");
		order(30020, "INPRG", "D30", "IB30");
		order(30030, "WASSIGN", "D30", "OTHER");
		Ui ui = new Ui("IB30", "PLUSGWO");
		// 30030 is assigned to another user and does not appear.
		String list = ui.event("event", "opendialog", "value", "ZZ_BAT_DISP_DLG", "targetid", "results_showlist") + ui.fire("refreshTable", "ZZ_WO_INSP_BATCH");
		assertTrue(list.contains("rows ZZ_WO_INSP_BATCH: 30010 30020\n"), list);

		assertTrue(ui.fire("ZZ_BAT_NEXT", "ZZ_WO_INSP_BATCH").contains("message: 請先勾選要推送工作流的工單！"));
		ui.tick("ZZ_WO_INSP_BATCH", 30010);
		ui.tick("ZZ_WO_INSP_BATCH", 30020);
		// A mix of WASSIGN and INPRG is refused. Ticking 30020 again unticks it, leaving only
		// 30010.
		assertTrue(ui.fire("ZZ_BAT_NEXT", "ZZ_WO_INSP_BATCH").contains("message: 工單的狀態需相同，才可批次推送！"));
		ui.tick("ZZ_WO_INSP_BATCH", 30020);
		assertTrue(ui.fire("ZZ_BAT_NEXT", "ZZ_WO_INSP_BATCH").contains("event: changetab ZZ_BAT_DISP_TABGROUP ZZ_BAT_DISP_TAB2"));
		assertTrue(ui.fire("ZZ_BAT_PREV", "ZZ_WO_INSP_BATCH").contains("event: changetab ZZ_BAT_DISP_TABGROUP ZZ_BAT_DISP_TAB1"));

		// TEXT_1 is the person code written to WOL1, TEXT_2 is the name shown in the question, and
		// TEXT_3 becomes the transaction memo.
		ui.set("ZZ_BAT_PARAMS", "TEXT_1", "IB30");
		ui.set("ZZ_BAT_PARAMS", "TEXT_2", "人員IB30");
		ui.set("ZZ_BAT_PARAMS_2", "TEXT_3", "請檢查");
		assertTrue(ui.fire("ZZ_BAT_COMP_WK", "ZZ_WO_INSP_BATCH").contains("question: 確定將 1 筆工單，送至人員「人員IB30」？"));
		assertTrue(ui.event("event", "answer", "value", "yes").contains("warning: 已成功推送 1 筆工單工作流！"));

		assertEquals("IB30", WebApp.value("select WOL1 from WORKORDER where WORKORDERID=30010"));
		assertEquals("請檢查", WebApp.value("select MEMO from WFTRANSACTION where WFID=30011"));
	}
}
