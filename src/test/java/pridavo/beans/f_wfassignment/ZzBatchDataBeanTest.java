/*
 * Each order made by order has three ids: order id, assignment id + 1 and WFID id + 2. inbox ticks
 * rows by the assignment id. The tests cover opening dialogs with an empty or mixed selection,
 * submitting after inspection results are filled, returning, reassigning after a confirmation, and
 * assigning an inspector.
 */
package pridavo.beans.f_wfassignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** The batch dialogs of the workflow inbox, on the work orders of the ticked assignments. */
class ZzBatchDataBeanTest {

	/** A work order with an active assignment of the user; answers the assignment's row in the inbox list. */
	private static void order(long id, String status, String dept, String user) throws Exception {
		// For order 11010 the assignment is 11011 and the workflow id 11012, which the later
		// WFTRANSACTION queries use.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS, F_DEPT) values (?,?,?,?)", id, "WO" + id, status, dept);
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?,?,?,?)",
				id + 1, "WO", id + 2, 1, "WORKORDER", id, user, "ACTIVE");
	}

	/** Signs in to the inbox and ticks the assignments of these orders in its list. */
	private static Ui inbox(String user, long... orders) throws Exception {
		Ui ui = new Ui(user, "F_WFASSIGNMENT");
		for (long order : orders)
			ui.tick("results_showlist", order + 1);
		return ui;
	}

	@Test
	void dialogsRefuseAnEmptyOrMixedSelection() throws Exception {
		WebApp.user("BT10", "D11");
		// Removing BT10's assignments leaves its inbox list empty whatever earlier tests stored.
		WebApp.sql("delete from WFASSIGNMENT where ASSIGNCODE='BT10'");
		Ui ui = new Ui("BT10", "F_WFASSIGNMENT");
		assertTrue(ui.event("event", "opendialog", "value", "ZZ_BAT_SET_DLG", "targetid", "results_showlist").contains("message: 請先勾選要批次處理的工單！"));
	}

	@Test
	void submitRoutesEachTickedOrderForward() throws Exception {
		WebApp.user("BT11", "D11");
		order(11010, "INPRG", "D11", "BT11");
		order(11020, "WREVIEW", "D11", "BT11");
		// The inspection result points to WO11020 by its WONUM. Its field result has no ZZ_RESULT
		// yet, so the batch submit stops with a message naming the order and the field.
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", 11030, "R1103", "WO11020");
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_DESCRIPTION) values (?,?,?)", 11031, "R1103", "壓力");
		Ui ui = inbox("BT11", 11010, 11020);
		ui.event("event", "opendialog", "value", "ZZ_BAT_SUMBIT_DLG", "targetid", "results_showlist");
		ui.set("ZZ_BAT_SUMBIT_PARAMS", "TEXT_3", "請核示");

		assertTrue(ui.fire("ZZ_BAT_COMP_WK", "ZZ_BAT_SUMBIT_PARAMS").contains("message: 工單(WO11020)：檢查項目「壓力」尚未填寫檢查結果！"));
		WebApp.sql("update INSPFIELDRESULT set ZZ_RESULT='正常' where INSPFIELDRESULTID=11031");
		ui.event("event", "opendialog", "value", "ZZ_BAT_SUMBIT_DLG", "targetid", "results_showlist");
		ui.set("ZZ_BAT_SUMBIT_PARAMS", "TEXT_3", "請核示");
		String shown = ui.fire("ZZ_BAT_COMP_WK", "ZZ_BAT_SUMBIT_PARAMS");

		assertTrue(shown.contains("warning: 已成功呈核 2 筆工單！"), shown);
		// Both workflow ids, 11012 and 11022, get an accepted transaction carrying the memo.
		assertEquals(2L, WebApp.value("select count(*) from WFTRANSACTION where WFID in (11012, 11022) and MEMO='請核示' and ACCEPTED=1"));
	}

	@Test
	void returnSendsTheOrdersBackAndReassignGivesThemToAnother() throws Exception {
		WebApp.user("BT12", "D12");
		WebApp.user("BT13", "D12");
		order(12010, "INPRG", "D12", "BT12");
		order(12020, "INPRG", "D12", "BT12");
		Ui ui = inbox("BT12", 12010);
		ui.event("event", "opendialog", "value", "ZZ_BAT_SUMBIT_DLG", "targetid", "results_showlist");
		// Return uses the submit dialog's parameters without a memo and records the transaction
		// with ACCEPTED 0.
		assertTrue(ui.fire("ZZ_BAT_RETURN_WK", "ZZ_BAT_SUMBIT_PARAMS").contains("warning: 已成功退回 1 筆工單！"));
		assertEquals(0, WebApp.value("select ACCEPTED from WFTRANSACTION where WFID=12012"));

		ui = inbox("BT12", 12020);
		ui.event("event", "opendialog", "value", "ZZ_BAT_REASSIGN_DLG", "targetid", "results_showlist");
		// TEXT_1 is the user id that is stored. TEXT_2 is the name shown in the confirmation
		// question.
		ui.set("ZZ_BAT_REASSIGN_PARAMS", "TEXT_1", "BT13");
		ui.set("ZZ_BAT_REASSIGN_PARAMS", "TEXT_2", "人員BT13");
		assertTrue(ui.fire("ZZ_BAT_REASSIGN_WK", "ZZ_BAT_REASSIGN_PARAMS").contains("question: 確定將 1 筆工單，「重新派工」給「人員BT13」？"));
		assertTrue(ui.event("event", "answer", "value", "yes").contains("warning: 已成功重新派工 1 筆工單！"));
		// After yes, the reassignment sets the order's WOL1 and moves the assignment to BT13.
		assertEquals("BT13", WebApp.value("select WOL1 from WORKORDER where WORKORDERID=12020"));
		assertEquals("BT13", WebApp.value("select ASSIGNCODE from WFASSIGNMENT where WFASSIGNMENTID=12021"));
	}

	@Test
	void assignSetsTheInspectorBeforeRouting() throws Exception {
		WebApp.user("BT14", "D14");
		order(14010, "WASSIGN", "D14", "BT14");
		order(14020, "INPRG", "D14", "BT14");
		Ui ui = inbox("BT14", 14010, 14020);
		// One WASSIGN and one INPRG order are ticked, so the assign dialog refuses to open.
		assertTrue(ui.event("event", "opendialog", "value", "ZZ_BAT_SET_DLG", "targetid", "results_showlist").contains("message: 勾選的工單，僅限狀態為「待派工(WASSIGN)」的工單！"));

		ui = inbox("BT14", 14010);
		ui.event("event", "opendialog", "value", "ZZ_BAT_SET_DLG", "targetid", "results_showlist");
		ui.set("ZZ_BAT_SET_PARAMS", "TEXT_1", "BT14");
		ui.set("ZZ_BAT_SET_PARAMS", "TEXT_2", "人員BT14");
		// The assign dialog's action asks a question. After yes, the inspector is stored in WOL1
		// and the assignment becomes COMPLETE.
		ui.fire("ZZ_BAT_COMP_WK", "ZZ_BAT_SET_PARAMS");
		ui.event("event", "answer", "value", "yes");

		assertEquals("BT14", WebApp.value("select WOL1 from WORKORDER where WORKORDERID=14010"));
		assertEquals("COMPLETE", WebApp.value("select ASSIGNSTATUS from WFASSIGNMENT where WFASSIGNMENTID=14011"));
	}
}
