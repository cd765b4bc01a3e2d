/*
 * Drives the ZZ_INSP_TRACING screen through Ui as user TR83 on rows seeded with WebApp.sql. It
 * checks both the text each event returns and the database rows left behind. The helper result
 * gives a work order, its inspection result and one field result the same uid, and that uid is
 * also the uniqueid passed to loadapp. The tests cover the department and open-or-recent filters
 * of the list, opening a tracing twice only after a yes answer, and a service request linked back
 * to the work order.
 */
package pridavo.beans.itpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Abnormal inspection results: the department's list, tracings, abnormal records and service requests opened from them. */
class ZzInspTracingAppBeanTest {

	@BeforeAll
	static void user() throws Exception {
		// Runs once for the class. Results of departments E801, E802, E811, E821 and E841 are
		// treated as this user's, and F801 is not.
		WebApp.user("TR83", "E800");
	}

	/** An inspection result of a work order of this department. */
	private static void result(long uid, String dept, String result) throws Exception {
		// All three rows share the uid: work order W<uid>, inspection result IR<uid> pointing at
		// it, and field result IR<uid> at location L<uid>. The field result's description is
		// 項目<uid>, which later becomes the start of the service request description.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, F_DEPT, SITEID, ORGID) values (?,?,?,'M70','RBU')", uid, "W" + uid, dept);
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", uid, "IR" + uid, "W" + uid);
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ORGID, LOCATION, ZZ_RESULT, ZZ_DESCRIPTION) values (?,?,'RBU',?,?,?)", uid, "IR" + uid,
				"L" + uid, result, "項目" + uid);
	}

	/**
	 * Opens a new session as TR83 directly on the field result whose id is uid.
	 */
	private static Ui open(long uid) throws Exception {
		Ui ui = new Ui("TR83", null);
		ui.event("event", "loadapp", "value", "ZZ_INSP_TRACING", "uniqueid", String.valueOf(uid));
		return ui;
	}

	@Test
	void theListKeepsTheUsersDepartmentAndTheOpenOrRecentlyClosedResults() throws Exception {
		result(8301, "E801", "異常");
		result(8302, "F801", "異常");
		result(8303, "E802", "異常");
		Ui ui = new Ui("TR83", null);
		// Loading 8301 shows its record. The refreshed list holds 8301 but not 8302 of department
		// F801, and loading 8302 directly shows no INSPFIELDRESULT record.
		assertTrue(ui.event("event", "loadapp", "value", "ZZ_INSP_TRACING", "uniqueid", "8301").contains("record INSPFIELDRESULT 8301\n"));
		String list = ui.fire("refreshTable", "results_showlist");
		assertTrue(list.contains("row 8301 ") && !list.contains("row 8302 "), list);
		assertTrue(!ui.event("event", "loadapp", "value", "ZZ_INSP_TRACING", "uniqueid", "8302").contains("record INSPFIELDRESULT"));

		// Both 8301 and 8303 share trace number T8301, whose only tracing is closed and old. With
		// filter value 3 neither result appears. Switching that tracing to 列管中 brings them back.
		WebApp.sql("update INSPFIELDRESULT set ZZ_ERRORHANDLE='自行修復', ZZ_TRACE_NO='T8301', ZZ_TRACE_ORIGIN=1 where INSPFIELDRESULTID in (8301, 8303)");
		WebApp.sql("insert into ZZ_INSP_TRACING (ZZ_INSP_TRACINGID, TRACE_NO, STATUS, CREATEDATE) values (?,?,?,?)", 8304, "T8301", "已關閉",
				java.sql.Timestamp.valueOf("2020-01-01 00:00:00"));
		ui = open(8303);
		assertTrue(!ui.event("event", "NO_CLOSING_AND_RECENTLY_LIST", "value", "3").contains("record INSPFIELDRESULT 830"));
		assertTrue(!ui.fire("refreshTable", "results_showlist").contains("row 8303 "));
		WebApp.sql("update ZZ_INSP_TRACING set STATUS='列管中' where ZZ_INSP_TRACINGID=8304");
		assertTrue(ui.event("event", "NO_CLOSING_AND_RECENTLY_LIST", "value", "3").contains("record INSPFIELDRESULT 830"));
	}

	@Test
	void aTracingIsOpenedOnceUnlessTheUserConfirmsAnotherAndTheTraceFieldFollowsTheHandling() throws Exception {
		result(8310, "E811", "異常");
		result(8311, "E811", "異常");
		Ui ui = open(8311);
		// Picking the handling 持續觀察 re-renders the trace-number control with an empty inputmode
		// and a lookup on ZZ_INSP_TRACING.
		assertTrue(ui.event("event", "setvalue", "attr", "ZZ_ERRORHANDLE", "value", "持續觀察", "control", "INSP_ZZ_TRACE_NO")
				.contains("control INSP_ZZ_TRACE_NO {id=INSP_ZZ_TRACE_NO, inputmode=, label=追蹤編號, lookup=ZZ_INSP_TRACING}"));

		// The first call creates one 列管中 tracing for this field result at its location and writes
		// the new TRACE_NO into ZZ_TRACE_NO. The second call only asks for confirmation; a no
		// leaves the count at 1 and a yes raises it to 2.
		String shown = ui.fire("CREATE_NEW_TRACING", null);
		Object first = WebApp.value("select TRACE_NO from ZZ_INSP_TRACING where REF_CLASS='INSPFIELDRESULT' and REF_OBJ_ID=8311 and STATUS='列管中' and LOCATION='L8311'");
		assertTrue(shown.contains("record INSPFIELDRESULT 8311\n") && shown.contains("  ZZ_TRACE_NO=" + first + "\n"), shown);
		assertTrue(ui.fire("CREATE_NEW_TRACING", null).contains("question: 已有追蹤編號「" + first + "」，確定要另開新的異常追蹤嗎？"));
		ui.event("event", "answer", "value", "no");
		assertEquals(1L, WebApp.value("select count(*) from ZZ_INSP_TRACING where REF_OBJ_ID=8311"));
		ui.fire("CREATE_NEW_TRACING", null);
		ui.event("event", "answer", "value", "yes");
		assertEquals(2L, WebApp.value("select count(*) from ZZ_INSP_TRACING where REF_OBJ_ID=8311"));
	}

	@Test
	void anAbnormalResultGetsItsRecordsAndAServiceRequestLinkedToItsWorkOrder() throws Exception {
		result(8321, "E821", "異常");
		Ui ui = open(8321);
		// A new abnormal row comes prefilled with the field result id and the entering user.
		assertTrue(ui.fire("addrow", "INSP_ABNORMAL").contains(" INSPFIELDRESULTID=8321 ENTEREDBY=TR83 ENTEREDDATE="));
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 8322, "LX8321");
		assertTrue(ui.event("event", "lookup", "targetid", "INSP_ABNORMAL", "attr", "LOCATION").contains("lookup 8322 LOCATIONSID=8322 LOCATION=LX8321 "));
		ui.set("INSP_ABNORMAL", "LOCATION", "LX8321");
		ui.fire("SAVE", null);

		ui.event("event", "opendialog", "value", "CREATE_SR_DLG", "targetid", "CREATE_SR");
		String shown = ui.fire("SAVE_NEW_SR", "CREATE_SR");
		// The description is ZZ_DESCRIPTION, a colon and the result, so 項目8321 and 異常 give 項目8321:
		// 異常。 The location is LX8321 from the saved abnormal row, not the field result's L8321,
		// and ORIGRECORDID is the work order W8321.
		Object ticket = WebApp.value("select TICKETID from SR where ZZ_REF_OBJ_ID=8321 and LOCATION='LX8321' and ORIGRECORDID='W8321' and DESCRIPTION='項目8321: 異常。'");
		assertTrue(shown.contains("warning: 已成功開立服務申請單(" + ticket + ")！"), shown);
		// The new ticket is tied back three ways: a FOLLOWUP related record of W8321, the field
		// result's trace number with ZZ_TRACE_ORIGIN 1, and one tracing of class SR.
		assertEquals(ticket, WebApp.value("select RELATEDRECKEY from RELATEDRECORD where RECORDKEY='W8321' and RELATETYPE='FOLLOWUP' and ORGID='RBU'"));
		assertEquals(ticket, WebApp.value("select ZZ_TRACE_NO from INSPFIELDRESULT where INSPFIELDRESULTID=8321 and ZZ_TRACE_ORIGIN=1"));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_INSP_TRACING where REF_CLASS='SR' and DESCRIPTION='項目8321: 異常。'"));
	}

	@Test
	void aServiceRequestFromTheWorkflowInboxTakesTheAssignedWorkOrder() throws Exception {
		result(8341, "E841", "異常");
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?)", 8342, "WORKORDER", 8341, "TR83", "ACTIVE");
		// The workflow inbox opens without a record. Its abnormal list is fed by TR83's ACTIVE
		// assignment 8342 on work order 8341.
		Ui ui = new Ui("TR83", "F_WFASSIGNMENT");
		String rows = ui.fire("refreshTable", "LIST_INSP_ABN");
		// Finds the row index from the text. It keeps the first line after the 19-character header
		// "rows LIST_INSP_ABN:", adds a space, and counts the ids before " 8342 ". For " 8001 8342
		// " the prefix " 8001" splits into ["", "8001"], giving index 1; for " 8342 " the empty
		// prefix gives index 0.
		rows = rows.substring(rows.indexOf("rows LIST_INSP_ABN:") + 19).split("\n")[0] + " ";
		ui.event("event", "refreshTable", "targetid", "LIST_INSP_ABN", "row", String.valueOf(rows.substring(0, rows.indexOf(" 8342 ")).split(" ").length - 1));
		ui.event("event", "opendialog", "value", "CREATE_SR_DLG", "targetid", "CREATE_SR");
		ui.fire("SAVE_NEW_SR", "CREATE_SR");
		// The request takes the assigned order's number W8341 as ORIGRECORDID.
		assertEquals(1L, WebApp.value("select count(*) from SR where ORIGRECORDID='W8341' and ZZ_REF_OBJ_ID=8341"));
	}
}
