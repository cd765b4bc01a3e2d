package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustMocAppBeanTest {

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

		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_RISK_ASSESSMENT_V2 where TICKETID=?", ticketid));
		assertEquals("D90", WebApp.value("select ITEM_8_DEPTID from ZZ_MOC_CTR_EXE_ITEM where TICKETID=? and ITEM_10=1", ticketid));
		assertEquals("SUP90", WebApp.value("select CHECKER from ZZ_MOC_CLOSURE_FORM where TICKETID=?", ticketid));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_CLOSE_CHECKLIST where TICKETID=?", ticketid));
	}

	@Test
	void savingRanksTheRiskOfAnOldMoc() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, REPORTDATE) values (?,?,?)", 9001, "MOC900", Timestamp.valueOf("2023-05-01 00:00:00"));
		WebApp.sql("insert into ZZ_MOC_RISK_ASSESSMENT (ZZ_MOC_RISK_ASSESSMENTID, TICKETID, HZITEM1_RESULT, HZITEM2_RESULT, HZITEM3_RESULT, HZITEM4_RESULT,"
				+ " HZITEM5_RESULT, CHITEM1_RESULT, CHITEM2_RESULT, CHITEM3_RESULT, CHITEM4_RESULT, CHITEM5_RESULT, CHITEM6_RESULT) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
				9002, "MOC900", "N", "Y", "N", "N", "N", "N", "N", "N", "N", "N", "N");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9001");

		ui.fire("SAVE", null);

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

		assertTrue(ui.fire("ROUTEWF", null).contains("message: 至少需勾選一項「變更類型」"));
		ui.set(null, "F_ISEQCHG", "Y");
		assertTrue(ui.fire("ROUTEWF", null).contains("warning: 附件資料夾「1規劃草案」未上傳！"));
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9103, "SR", 9101, "1規劃草案");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9104, "SR", 9101, "1可行性評估會議");
		for (String list : new String[] { "A", "G", "H_ADD" })
			WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, F_PLANNER) values (next value for MAXSEQ,?,?,?,?)",
					"MOC910", list, "D91", list.equals("G") ? "" : "P91");
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9101");
		assertTrue(ui.fire("ROUTEWF", null).contains("message: "));
		assertEquals(0L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=9101"));

		WebApp.sql("update ZZ_MOC_COLL_RECORD set F_PLANNER='P91' where TICKETID='MOC910'");
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9101");
		String shown = ui.fire("ROUTEWF", null);
		assertTrue(!shown.contains("message:") && !shown.contains("warning:"), shown);
		assertEquals(1L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=9101 and PROCESSNAME='MOC'"));
	}

	@Test
	void theAdminMovesTheMocPastTheStagesThatAreDoneAndDoneItemsStay() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, REPORTDATE) values (?,?,?,?)", 9201, "MOC920", "DESIGN", Timestamp.valueOf("2026-01-01 00:00:00"));
		WebApp.sql("insert into ZZ_MOC_CTR_EXE_ITEM (ZZ_MOC_CTR_EXE_ITEMID, TICKETID, ITEM_1, ITEM_1_FINSIHDATE, ITEM_2, ITEM_4) values (?,?,?,?,?,?)",
				9202, "MOC920", 1, Timestamp.valueOf("2026-02-01 00:00:00"), 0, 1);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9201");

		ui.fire("checkStatusChangeForAdmin", null);

		assertEquals("ENG", WebApp.value("select STATUS from SR where TICKETUID=9201"));
		assertEquals("AdminRun", WebApp.value("select MEMO from TKSTATUS where TICKETID='MOC920' and STATUS='ENG'"));
		assertTrue(ui.set(null, "ZZ_MOC_CTR_EXE_ITEM.ITEM_1", "N").contains("message: 欄位 ZZ_MOC_CTR_EXE_ITEM.ITEM_1 為唯讀"));
		assertTrue(!ui.set(null, "ZZ_MOC_CTR_EXE_ITEM.ITEM_2", "Y").contains("message:"));
	}
}
