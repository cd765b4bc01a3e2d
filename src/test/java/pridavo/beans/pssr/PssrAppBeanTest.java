/*
 * Tests the PSSR app ZZ_PSSR. pssr() seeds a PSSR in a given status, optionally with an active
 * workflow assignment in a given role, and loads it. route() fires ROUTEWF and returns "passed" or
 * the output holding the refusal, so each test fills one missing field after another until routing
 * passes. Other tests cover the people a new PSSR takes from its creator's organisation, save-time
 * date checks, turning ticked findings into review reports, and rebuilding the task assignments.
 */
package pridavo.beans.pssr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class PssrAppBeanTest {

	/**
	 * PERSONUID comes from the MAXSEQ sequence, so callers pass only the business fields.
	 */
	private static void person(String id, String department, String plant, String dept, String title, String supervisor) throws Exception {
		WebApp.sql("insert into PERSON (PERSONUID, PERSONID, DEPARTMENT, F_PLANT, F_DEPT, TITLE, SUPERVISOR) values (next value for MAXSEQ,?,?,?,?,?,?)",
				id, department, plant, dept, title, supervisor);
	}

	/** A PSSR of this status, its active assignment of this role, opened on /ui. */
	private static Ui pssr(long uid, String status, String role) throws Exception {
		// PSSR_NO is "PS"+uid and the assignment's id is uid+1; route() relies on that id.
		WebApp.sql("insert into ZZ_PSSR (ZZ_PSSRID, PSSR_NO, STATUS) values (?,?,?)", uid, "PS" + uid, status);
		if (role != null)
			WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS, ROLEID) values (?,?,?,?,?,?)", uid + 1, "ZZ_PSSR",
					uid, "SYSADMIN", "ACTIVE", role);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", String.valueOf(uid));
		return ui;
	}

	private static String route(Ui ui, long uid) throws Exception {
		// Setting the assignment back to ACTIVE and reloading lets one test call route() several
		// times on the same PSSR, whatever the previous ROUTEWF left behind.
		WebApp.sql("update WFASSIGNMENT set ASSIGNSTATUS='ACTIVE' where WFASSIGNMENTID=?", uid + 1);
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", String.valueOf(uid));
		String shown = ui.fire("ROUTEWF", null);
		// Any output with a message counts as a refusal and is returned whole so callers can
		// search it.
		return shown.contains("message:") ? shown : "passed";
	}

	@Test
	void aNewReviewTakesItsOwnersAndApproversFromTheCreatorsOrganisation() throws Exception {
		// PSC88 is the creator. The DEPT=D88 check below confirms D88 becomes the PSSR's
		// department, and F_PLANT is set next.
		WebApp.user("PSC88", "D88");
		WebApp.sql("update PERSON set F_PLANT='PL88' where PERSONID='PSC88'");
		// The expected values show how the chain is chosen. PSH88, 課長 in the same plant and
		// department, becomes P3, and PSM88, 經理 in the same plant, becomes P2. PSM88's supervisor
		// PSV88 becomes the deputy authority, and PSV88's supervisor PSB88 becomes the plant
		// authority.
		person("PSH88", "課長", "PL88", "D88", null, null);
		person("PSM88", "經理", "PL88", "D89", null, "PSV88");
		person("PSV88", "副廠長", "PL87", "D87", null, "PSB88");
		Ui ui = new Ui("PSC88", "ZZ_PSSR");

		String shown = ui.fire("INSERT", null);
		// The INSERT output lists each field as two spaces, NAME=value and a newline, which the
		// match relies on.
		for (String value : new String[] { "DEPT=D88", "PLANT=PL88", "PSSR_OWNER=PSC88", "PSSR_OWNER_P3=PSH88", "PSSR_OWNER_P2=PSM88",
				"PSSR_AUTHORITY_P1DEPUTY=PSV88", "PSSR_AUTHORITY_P1PLANT=PSB88" })
			assertTrue(shown.contains("  " + value + "\n"), value + " in " + shown);
	}

	@Test
	void savingRefusesAFutureCheckDateAndAReviewWithoutItsStartDate() throws Exception {
		// With no role the record is checked only as a NEW request: a future CHECK_DATE is
		// refused, while a past one is saved.
		Ui ui = pssr(8801, "NEW", null);
		ui.set(null, "CHECK_DATE", "2099/01/01");
		assertTrue(ui.fire("SAVE", null).contains("warning: 「查核日期」不可為未來的日期！"));
		ui.set(null, "CHECK_DATE", "2026/01/01");
		ui.fire("SAVE", null);
		assertTrue(WebApp.value("select CHECK_DATE from ZZ_PSSR where ZZ_PSSRID=8801") != null);

		WebApp.sql("update ZZ_PSSR set STATUS='REVIEWING' where ZZ_PSSRID=8801");
		// The status was changed by SQL, so the record is loaded again before saving.
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8801");
		assertTrue(ui.fire("SAVE", null).contains("warning: 預定啟動(開爐)日期 未填寫！"));
	}

	@Test
	void routingARequestNeedsItsDescriptionConvenerTeamAndChecklist() throws Exception {
		// A NEW request routes only once DESCRIPTION is filled, and routing it starts a workflow
		// instance with PROCESSNAME PSSR.
		Ui ui = pssr(8811, "NEW", null);
		assertTrue(route(ui, 8811).contains("message:  請先填寫「申請說明」才可送申請單至工安組！"));
		WebApp.sql("update ZZ_PSSR set DESCRIPTION='新設備' where ZZ_PSSRID=8811");
		assertEquals("passed", route(ui, 8811));
		assertEquals("PSSR", WebApp.value("select PROCESSNAME from WFINSTANCE where OWNERTABLE='ZZ_PSSR' and OWNERID=8811"));

		// In REVIEWRQ the ZZ_PSR_SAF role needs a CONVENER. Once the assignment 8822 is switched
		// to ZZ_PSR_CON, routing also needs REASON, a review team member and a checklist row.
		ui = pssr(8821, "REVIEWRQ", "ZZ_PSR_SAF");
		assertTrue(route(ui, 8821).contains("請先填寫「召集人」"));
		WebApp.sql("update ZZ_PSSR set CONVENER='PSH88' where ZZ_PSSRID=8821");
		assertEquals("passed", route(ui, 8821));
		WebApp.sql("update WFASSIGNMENT set ROLEID='ZZ_PSR_CON' where WFASSIGNMENTID=8822");
		assertTrue(route(ui, 8821).contains("召集人需召開PSSR會議"));
		WebApp.sql("update ZZ_PSSR set REASON='1' where ZZ_PSSRID=8821");
		WebApp.sql("insert into ZZ_PSSR_REVIEW_TEAM (ZZ_PSSR_REVIEW_TEAMID, PSSR_NO, PERSONID) values (?,?,?)", 8823, "PS8821", "PSH88");
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, CODE) values (?,?,?,?)", 8824, "PS8821", 1, "A01");
		assertEquals("passed", route(ui, 8821));
	}

	@Test
	void routingTheChecksNeedsFilledChecklistsThenReviewRecordsAndReviewers() throws Exception {
		// In ACTING the checks run in order. First the checklist row on form 2 needs a result.
		// CHECK_RESULT X with NOT_COMP_NUM 2 then needs a SUPERVISOR, and finally it needs
		// PRE_IMPROVE_DATE.
		Ui ui = pssr(8831, "ACTING", null);
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, CODE) values (?,?,?,?)", 8833, "PS8831", 2, "A01");
		assertTrue(route(ui, 8831).contains("啟動前安全檢查表１(或２)，需填寫完成"));
		WebApp.sql("update ZZ_PSSR_CHECKLIST set CHECK_RESULT='X', NOT_COMP_NUM=2 where ZZ_PSSR_CHECKLISTID=8833");
		assertTrue(route(ui, 8831).contains("檢查結果正常或異常，需填主管或代理人欄"));
		WebApp.sql("update ZZ_PSSR_CHECKLIST set SUPERVISOR='PSH88' where ZZ_PSSR_CHECKLISTID=8833");
		assertTrue(route(ui, 8831).contains("異常 且 有未完成量，需填預定改善日期"));
		WebApp.sql("update ZZ_PSSR_CHECKLIST set PRE_IMPROVE_DATE=now() where ZZ_PSSR_CHECKLISTID=8833");
		assertEquals("passed", route(ui, 8831));

		// In REVIEWING the ZZ_PSR_SAF role needs PRE_START_DATE, and once a review record exists
		// it also needs a round-1 reviewer. The ZZ_PSR_PLT role then needs IMV_OWNER on the
		// record.
		ui = pssr(8841, "REVIEWING", "ZZ_PSR_SAF");
		WebApp.sql("update ZZ_PSSR set CHECK_DATE=now() where ZZ_PSSRID=8841");
		assertTrue(route(ui, 8841).contains("「預定啟動(開爐)日期」為必填"));
		WebApp.sql("update ZZ_PSSR set PRE_START_DATE=now() where ZZ_PSSRID=8841");
		WebApp.sql("insert into ZZ_PSSR_REVIEW_RECORD (ZZ_PSSR_REVIEW_RECORDID, PSSR_NO, IMPROVE_TYPE) values (?,?,?)", 8843, "PS8841", 1);
		assertTrue(route(ui, 8841).contains("新增審查陪同人員清單"));
		WebApp.sql("insert into ZZ_PSSR_REVIEWER (ZZ_PSSR_REVIEWERID, PSSR_NO, REVIEW_ROUND, PERSONID) values (?,?,?,?)", 8844, "PS8841", 1, "PSH88");
		assertEquals("passed", route(ui, 8841));
		WebApp.sql("update WFASSIGNMENT set ROLEID='ZZ_PSR_PLT' where WFASSIGNMENTID=8842");
		assertTrue(route(ui, 8841).contains("請於改善追蹤頁籤逐項選擇「改善負責人」"));
		WebApp.sql("update ZZ_PSSR_REVIEW_RECORD set IMV_OWNER='PSH88' where ZZ_PSSR_REVIEW_RECORDID=8843");
		assertEquals("passed", route(ui, 8841));
	}

	@Test
	void routingTheImprovementsNeedsTheirDatesAndTheReinspectionItsReviewers() throws Exception {
		// In WIMPROVE each review report needs ACT_IMPROVE_DATE. REINSPECT with a round-2 reviewer
		// needs RECHECK_DATE, and IMPVFOLLOW under ZZ_PSR_OWE needs ACTCOMPDATE on each review
		// record.
		Ui ui = pssr(8851, "WIMPROVE", null);
		WebApp.sql("insert into ZZ_PSSR_REVIEW_REPORT (ZZ_PSSR_REVIEW_REPORTID, PSSR_NO) values (?,?)", 8853, "PS8851");
		assertTrue(route(ui, 8851).contains("「實際改善日期」"));
		WebApp.sql("update ZZ_PSSR_REVIEW_REPORT set ACT_IMPROVE_DATE=now() where ZZ_PSSR_REVIEW_REPORTID=8853");
		assertEquals("passed", route(ui, 8851));

		ui = pssr(8861, "REINSPECT", "ZZ_PSR_SAF");
		WebApp.sql("insert into ZZ_PSSR_REVIEWER (ZZ_PSSR_REVIEWERID, PSSR_NO, REVIEW_ROUND, PERSONID) values (?,?,?,?)", 8863, "PS8861", 2, "PSH88");
		assertTrue(route(ui, 8861).contains("「複查日期」為必填"));
		WebApp.sql("update ZZ_PSSR set RECHECK_DATE=now() where ZZ_PSSRID=8861");
		assertEquals("passed", route(ui, 8861));

		ui = pssr(8871, "IMPVFOLLOW", "ZZ_PSR_OWE");
		WebApp.sql("insert into ZZ_PSSR_REVIEW_RECORD (ZZ_PSSR_REVIEW_RECORDID, PSSR_NO, IMPROVE_TYPE) values (?,?,?)", 8873, "PS8871", 1);
		assertTrue(route(ui, 8871).contains("「實際完成日期」須完成"));
		WebApp.sql("update ZZ_PSSR_REVIEW_RECORD set ACTCOMPDATE=now() where ZZ_PSSR_REVIEW_RECORDID=8873");
		assertEquals("passed", route(ui, 8871));
	}

	@Test
	void theTickedFindingsBecomeReinspectionItemsAndSuggestionsCannotBeTicked() throws Exception {
		// Record 8882 with IMPROVE_TYPE 1 is row 0 and record 8883 with IMPROVE_TYPE 2 is row 1.
		// Only the type-2 row can be ticked.
		Ui ui = pssr(8881, "REVIEWING", null);
		WebApp.sql("insert into ZZ_PSSR_REVIEW_RECORD (ZZ_PSSR_REVIEW_RECORDID, PSSR_NO, IMPROVE_TYPE, DESCRIPTION) values (?,?,?,?)", 8882, "PS8881", 1, "建議");
		WebApp.sql("insert into ZZ_PSSR_REVIEW_RECORD (ZZ_PSSR_REVIEW_RECORDID, PSSR_NO, IMPROVE_TYPE, DESCRIPTION) values (?,?,?,?)", 8883, "PS8881", 2, "缺失");
		WebApp.sql("update ZZ_PSSR set PRE_START_DATE=now() where ZZ_PSSRID=8881");
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8881");
		ui.event("event", "opendialog", "value", "SelectReviewRecordDialog", "targetid", "SelectReviewRecordTable");

		assertTrue(ui.event("event", "setvalue", "targetid", "SelectReviewRecordTable", "row", "0", "attr", "IS_SELECTED", "value", "Y").contains("message: 欄位 IS_SELECTED 為唯讀"));
		ui.event("event", "setvalue", "targetid", "SelectReviewRecordTable", "row", "1", "attr", "IS_SELECTED", "value", "Y");
		ui.event("event", "execute", "control", "SelectReviewRecordDialog_BtnOk");
		// The OK button copies the ticked type-2 record into a review report with its DESCRIPTION.
		// The count of 1 shows the refused type-1 row was not copied.
		assertEquals("缺失", WebApp.value("select DESCRIPTION from ZZ_PSSR_REVIEW_REPORT where PSSR_NO='PS8881' and IMPROVE_TYPE=2"));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_PSSR_REVIEW_REPORT where PSSR_NO='PS8881'"));
	}

	@Test
	void resettingTheTaskAssignmentsAsksFirstThenRebuildsThemFromTheChecklists() throws Exception {
		Ui ui = pssr(8891, "ACTING", null);
		// There are three checklist rows: form 1, class 製程, codes A01 and A02; and form 2, class
		// 電氣, code C01. Assignment Z predates them.
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, CLASS, CODE) values (?,?,?,?,?)", 8892, "PS8891", 1, "製程", "A01");
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, CLASS, CODE) values (?,?,?,?,?)", 8893, "PS8891", 1, "製程", "A02");
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, CLASS, CODE) values (?,?,?,?,?)", 8894, "PS8891", 2, "電氣", "C01");
		WebApp.sql("insert into ZZ_PSSR_TASK_ASSIGN (ZZ_PSSR_TASK_ASSIGNID, PSSR_NO, CODE) values (?,?,?)", 8895, "PS8891", "Z");
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8891");

		assertTrue(ui.fire("RESET_ASSIGN", null).contains("question: 確定重置「查核工作分配表」？"));
		ui.event("event", "answer", "value", "no");
		// Answering no leaves the old assignment Z untouched.
		assertEquals("Z", WebApp.value("select CODE from ZZ_PSSR_TASK_ASSIGN where PSSR_NO='PS8891'"));
		ui.fire("RESET_ASSIGN", null);
		ui.event("event", "answer", "value", "yes");
		// Answering yes replaces Z with one row per form and class, whose CODE is the checklist
		// codes' first letter. A01 and A02 give one row A on form 1, and C01 gives one row C on
		// form 2, so two rows remain.
		assertEquals(1L, WebApp.value("select count(*) from ZZ_PSSR_TASK_ASSIGN where PSSR_NO='PS8891' and CHECK_LIST_NUM=1 and CHECK_CLASS='製程' and CODE='A'"));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_PSSR_TASK_ASSIGN where PSSR_NO='PS8891' and CHECK_LIST_NUM=2 and CODE='C'"));
		assertEquals(2L, WebApp.value("select count(*) from ZZ_PSSR_TASK_ASSIGN where PSSR_NO='PS8891'"));
	}
}
