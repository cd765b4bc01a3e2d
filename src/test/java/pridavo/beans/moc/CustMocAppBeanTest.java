/*
 * Covers the MOCRQ screen as SYSADMIN. Saving a new MOC adds its child rows, and saving an old one
 * ranks its risk. Routing checks each stage: change type, attachments, countersign planners,
 * evaluation rounds, meeting results, control items, closing checklist and overdue review. The
 * admin status skip is also covered. openMoc seeds a ticket with all four child rows, and route
 * reloads it after direct SQL edits. The asserts count WFINSTANCE rows to see whether a workflow
 * started.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustMocAppBeanTest {

	/**
	 * Reads an attribute from a record dump written as two-space-indented attr=value lines. The
	 * offset adds 3 for the two spaces and the =, and null means the attribute is absent.
	 */
	private static String value(String shown, String attr) {
		int at = shown.indexOf("  " + attr + "=");
		return at < 0 ? null : shown.substring(at + attr.length() + 3).split("\n")[0];
	}

	@Test
	void savingANewMocAddsItsRows() throws Exception {
		Ui ui = new Ui("SYSADMIN", "MOCRQ");
		String ticketid = value(ui.fire("INSERT", null), "TICKETID");
		ui.set(null, "F_APPLYDEPT", "D90");
		ui.set(null, "ZZ_MOC_SUPERVISOR", "SUP90");
		ui.fire("SAVE", null);

		// The save adds one V2 risk row, a control-item row with ITEM_10 set carrying the apply
		// department, a closure form with the supervisor as checker, and one checklist.
		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_RISK_ASSESSMENT_V2 where TICKETID=?", ticketid));
		assertEquals("D90", WebApp.value("select ITEM_8_DEPTID from ZZ_MOC_CTR_EXE_ITEM where TICKETID=? and ITEM_10=1", ticketid));
		assertEquals("SUP90", WebApp.value("select CHECKER from ZZ_MOC_CLOSURE_FORM where TICKETID=?", ticketid));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_CLOSE_CHECKLIST where TICKETID=?", ticketid));
	}

	@Test
	void savingRanksTheRiskOfAnOldMoc() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, REPORTDATE) values (?,?,?)", 9001, "MOC900", Timestamp.valueOf("2023-05-01 00:00:00"));
		// The ticket uses the first risk table. Only HZITEM2 is Y and every CHITEM is N.
		WebApp.sql("insert into ZZ_MOC_RISK_ASSESSMENT (ZZ_MOC_RISK_ASSESSMENTID, TICKETID, HZITEM1_RESULT, HZITEM2_RESULT, HZITEM3_RESULT, HZITEM4_RESULT,"
				+ " HZITEM5_RESULT, CHITEM1_RESULT, CHITEM2_RESULT, CHITEM3_RESULT, CHITEM4_RESULT, CHITEM5_RESULT, CHITEM6_RESULT) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
				9002, "MOC900", "N", "Y", "N", "N", "N", "N", "N", "N", "N", "N", "N");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9001");

		ui.fire("SAVE", null);

		// One hazard item Y gives hazard level H and no change item gives L. Together they rank 2,
		// which sets DETAIL_IS_NEED to 1.
		assertEquals("H", WebApp.value("select MOC_HAZARD_LEVEL from ZZ_MOC_RISK_ASSESSMENT where TICKETID='MOC900'"));
		assertEquals("L", WebApp.value("select MOC_CHANG_LEVEL from ZZ_MOC_RISK_ASSESSMENT where TICKETID='MOC900'"));
		assertEquals("2", WebApp.value("select MOC_RISK_RANK from ZZ_MOC_RISK_ASSESSMENT where TICKETID='MOC900'"));
		assertEquals(1, WebApp.value("select DETAIL_IS_NEED from ZZ_MOC_RISK_ASSESSMENT where TICKETID='MOC900'"));
	}

	@Test
	void routingANewMocChecksItsChangeTypeAttachmentsRiskAndCountersigners() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, REPORTDATE) values (?,?,?,?)", 9101, "MOC910", "NEW", Timestamp.valueOf("2023-05-01 00:00:00"));
		WebApp.sql("insert into ZZ_MOC_RISK_ASSESSMENT (ZZ_MOC_RISK_ASSESSMENTID, TICKETID, MOC_RISK_RANK) values (?,?,?)", 9102, "MOC910", "4");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9101");

		// At least one change type is needed.
		assertTrue(ui.fire("ROUTEWF", null).contains("message: 至少需勾選一項「變更類型」"));
		ui.set(null, "F_ISEQCHG", "Y");
		assertTrue(ui.fire("ROUTEWF", null).contains("warning: 附件資料夾「1規劃草案」未上傳！"));
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9103, "SR", 9101, "1規劃草案");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9104, "SR", 9101, "1可行性評估會議");
		// Countersign lists A, G and H_ADD for D91. G has an empty planner, so routing shows a
		// message and starts nothing.
		for (String list : new String[] { "A", "G", "H_ADD" })
			WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, F_PLANNER) values (next value for MAXSEQ,?,?,?,?)",
					"MOC910", list, "D91", list.equals("G") ? "" : "P91");
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9101");
		assertTrue(ui.fire("ROUTEWF", null).contains("message: "));
		assertEquals(0L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=9101"));

		WebApp.sql("update ZZ_MOC_COLL_RECORD set F_PLANNER='P91' where TICKETID='MOC910'");
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9101");
		String shown = ui.fire("ROUTEWF", null);
		// With every planner set there is neither a message nor a warning, and process MOC starts.
		assertTrue(!shown.contains("message:") && !shown.contains("warning:"), shown);
		assertEquals(1L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=9101 and PROCESSNAME='MOC'"));
	}

	@Test
	void theAdminMovesTheMocPastTheStagesThatAreDoneAndDoneItemsStay() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, REPORTDATE) values (?,?,?,?)", 9201, "MOC920", "DESIGN", Timestamp.valueOf("2026-01-01 00:00:00"));
		// Item 1 is done with a finish date, item 2 is unchecked and item 4 is checked.
		WebApp.sql("insert into ZZ_MOC_CTR_EXE_ITEM (ZZ_MOC_CTR_EXE_ITEMID, TICKETID, ITEM_1, ITEM_1_FINSIHDATE, ITEM_2, ITEM_4) values (?,?,?,?,?,?)",
				9202, "MOC920", 1, Timestamp.valueOf("2026-02-01 00:00:00"), 0, 1);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9201");

		// The DESIGN ticket moves to ENG with memo AdminRun. Finished item 1 then becomes
		// read-only while item 2 stays editable.
		ui.fire("checkStatusChangeForAdmin", null);

		assertEquals("ENG", WebApp.value("select STATUS from SR where TICKETUID=9201"));
		assertEquals("AdminRun", WebApp.value("select MEMO from TKSTATUS where TICKETID='MOC920' and STATUS='ENG'"));
		assertTrue(ui.set(null, "ZZ_MOC_CTR_EXE_ITEM.ITEM_1", "N").contains("message: 欄位 ZZ_MOC_CTR_EXE_ITEM.ITEM_1 為唯讀"));
		assertTrue(!ui.set(null, "ZZ_MOC_CTR_EXE_ITEM.ITEM_2", "Y").contains("message:"));
	}

	/**
	 * Seeds SR MOC<uid> in the given status with one row in each of the four child tables, then
	 * opens it.
	 */
	private static Ui openMoc(long uid, String status) throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, REPORTDATE) values (?,?,?,?)", uid, "MOC" + uid, status, Timestamp.valueOf("2026-01-01 00:00:00"));
		for (String table : new String[] { "ZZ_MOC_RISK_ASSESSMENT_V2", "ZZ_MOC_CTR_EXE_ITEM", "ZZ_MOC_CLOSE_CHECKLIST", "ZZ_MOC_CLOSURE_FORM" })
			WebApp.sql("insert into " + table + " (" + table + "ID, TICKETID) values (next value for MAXSEQ,?)", "MOC" + uid);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", String.valueOf(uid));
		return ui;
	}

	private static String route(Ui ui, long uid) throws Exception {
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", String.valueOf(uid));
		return ui.fire("ROUTEWF", null);
	}

	private static long started(long uid) throws Exception {
		// count(*) comes back as a Long, matching the 1L comparisons.
		return (Long) WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=?", uid);
	}

	@Test
	void anEvaluationReopensTheLatestRoundAndAMeetingNeedsItsResults() throws Exception {
		Ui ui = openMoc(9401, "EVALUATING");
		// Two ACTIVE assignments share role SR_ECP_R0, and one of them is the user's, so
		// checkWF_Multiple answers COMPLETEWF_MULTI.
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS, ROLEID) values (?,?,?,?,?,?)", 9402, "SR", 9401, "SYSADMIN", "ACTIVE", "SR_ECP_R0");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE) values (?,?,?)", 9403, "MOC9401", "ECP_NEW");
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS, ROLEID) values (?,?,?,?,?,?)", 9404, "SR", 9401, "P93", "ACTIVE", "SR_ECP_R0");
		assertTrue(ui.fire("checkWF_Multiple", null).contains("event: COMPLETEWF_MULTI"));
		// Routing the evaluation sets the ECP_NEW record to T_NEW.
		route(ui, 9401);
		assertEquals("T_NEW", WebApp.value("select STATUS from ZZ_MOC_COLL_RECORD where ZZ_MOC_COLL_RECORDID=9403"));

		ui = openMoc(9411, "WMEETING");
		WebApp.sql("update ZZ_MOC_RISK_ASSESSMENT_V2 set DETAIL_IS_NEED=1 where TICKETID='MOC9411'");
		// A needed detailed analysis requires at least one method; after that the meeting result
		// becomes required.
		assertTrue(route(ui, 9411).contains("warning: 需執行 細部危害分析 時，「細部危害分析-1.使用方法」至少需勾一項！"));
		WebApp.sql("update ZZ_MOC_RISK_ASSESSMENT_V2 set DETAIL_IS_HAZOP=1 where TICKETID='MOC9411'");
		WebApp.sql("update SR set ZZ_MOC_ATTACH_DETAILRISK=1, ZZ_MOC_ATTACH_DRAFT=1 where TICKETUID=9411");
		assertTrue(route(ui, 9411).contains("warning: 「*變更會議決議結果」為必填"));
		// Result 通過 plus the meeting attachment flag lets the workflow start.
		WebApp.sql("update SR set ZZ_MOC_APPROVAL='通過', ZZ_MOC_ATTACH_MEETING=1 where TICKETUID=9411");
		assertEquals(0L, started(9411));
		route(ui, 9411);
		assertEquals(1L, started(9411));
	}

	@Test
	void executionNeedsItsControlItemsAndEachStageItsPlannersConfirmations() throws Exception {
		Ui ui = openMoc(9421, "WACTING");
		// ITEM_8 must be checked.
		assertTrue(route(ui, 9421).contains("message: 「執行應管制項目：8.啟動前安全檢查」為必勾選！"));
		WebApp.sql("update ZZ_MOC_CTR_EXE_ITEM set ITEM_8=1, ITEM_9=1, ITEM_10=1, ITEM_7_1=1, ITEM_7_1_DEPTID='D93' where TICKETID='MOC9421'");
		// Each checked item needs its department, and each checked item's DU_ list needs a planner
		// before routing starts.
		assertTrue(route(ui, 9421).contains("message:  工程執行與訓練「執行應管制項目」勾選的項目，負責部門 需必填！"));
		WebApp.sql("update ZZ_MOC_CTR_EXE_ITEM set ITEM_8_DEPTID='D93' where TICKETID='MOC9421'");
		for (String list : new String[] { "DU_8", "DU_7_1" })
			WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, F_PLANNER) values (next value for MAXSEQ,?,?,?,?)", "MOC9421", list, "D93", "P93");
		route(ui, 9421);
		assertEquals(1L, started(9421));

		ui = openMoc(9431, "DESIGN");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_PLANNER) values (?,?,?,?)", 9432, "MOC9431", "DU_2", "SYSADMIN");
		// A DU_2 record whose planner SYSADMIN has no RENC_DATE blocks routing and names 系統管理者.
		assertTrue(route(ui, 9431).contains("message: 2.工務設計：系統管理者 尚未完成確認，無法送出！"));
		WebApp.sql("update ZZ_MOC_COLL_RECORD set RENC_DATE=now() where ZZ_MOC_COLL_RECORDID=9432");
		route(ui, 9431);
		assertEquals(1L, started(9431));
	}

	@Test
	void closingNeedsItsChecklistAndAReviewMustNotBeOverdue() throws Exception {
		Ui ui = openMoc(9441, "WCHECKING");
		assertTrue(route(ui, 9441).contains("message:  「試車完成日期」為必填！"));
		// Builds one update: GNL 1 to 11, MCL 1 to 5, ELC 1 to 9 and OTH descriptions 1 to 3, plus
		// GNL_ITEM_4A and CVL_ITEM_1. For example, i=3 appends all four kinds.
		StringBuilder checklist = new StringBuilder("update ZZ_MOC_CLOSE_CHECKLIST set TESTRUNDATE=now(), GNL_ITEM_4A='Y', CVL_ITEM_1='Y'");
		for (int i = 1; i <= 11; i++)
			checklist.append(", GNL_ITEM_" + i + "='Y'").append(i <= 5 ? ", MCL_ITEM_" + i + "='Y'" : "").append(i <= 9 ? ", ELC_ITEM_" + i + "='Y'" : "")
					.append(i <= 3 ? ", OTH_ITEM_DESC_" + i + "='不適用'" : "");
		WebApp.sql(checklist + " where TICKETID='MOC9441'");
		WebApp.sql("update ZZ_MOC_CLOSURE_FORM set MOC_AFDATE=now(), IS_CLOSE_APPR=1, CHECK_ITEM_1='Y', CHECK_ITEM_2='Y', CHECK_ITEM_3='Y', CHECK_ITEM_4='Y',"
				+ " CHECK_ITEM_5='Y', CHECK_ITEM_6='Y', CHECK_ITEM_7='Y', CHECK_ITEM_8='Y', CHECK_ITEM_9='Y' where TICKETID='MOC9441'");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9442, "SR", 9441, "4變更結案查核");
		// With the closing attachment present, the startup safety check attachment is still
		// required.
		assertTrue(route(ui, 9441).contains("message:  「4啟動前安全檢查」未上傳附件！"));
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9443, "SR", 9441, "4啟動前安全檢查");
		String shown = route(ui, 9441);
		// Exactly one warning, the new-location reminder, is shown, and the workflow still starts.
		assertTrue(shown.contains("warning: 如有新增設備位置") && shown.indexOf("warning:") == shown.lastIndexOf("warning:"), shown);
		assertTrue(ui.fire("DOWNLOAD_ALL_DOCLINKS", null).contains("url: /maximo/MocDownload.do?&searchStr=MOC9441&uisessionid="));
		assertEquals(1L, started(9441));

		ui = openMoc(9451, "REVIEWING");
		// While the planned completion and first extension dates are earlier and an ACTIVE NODEID
		// 6 assignment exists in SR_MOC_CRC, the review is refused as overdue. A later F_PPDATE2
		// lifts the refusal.
		WebApp.sql("update SR set F_PERCOMPDATE=?, F_PPDATE1=? where TICKETUID=9451", Timestamp.valueOf("2026-02-01 00:00:00"), Timestamp.valueOf("2026-03-01 00:00:00"));
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS, NODEID, PROCESSNAME) values (?,?,?,?,?,?,?)",
				9452, "SR", 9451, "P93", "ACTIVE", 6, "SR_MOC_CRC");
		assertTrue(route(ui, 9451).contains("message:  此案已逾期，請先完成展延，方可繼續結案流程！"));
		WebApp.sql("update SR set F_PPDATE2=? where TICKETUID=9451", Timestamp.valueOf("2099-01-01 00:00:00"));
		route(ui, 9451);
		assertEquals(1L, started(9451));
	}
}
