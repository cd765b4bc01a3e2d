/*
 * Covers the leak MOC screen. Saving a new one adds its checklist and closure form. Routing then
 * demands each attachment folder, the owner and the region in turn, and only afterwards starts
 * LEAKMOC. Under review it also demands the closing dates.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustLeakAppBeanTest {

	private static void attach(long ownerid, String... doctypes) throws Exception {
		for (String doctype : doctypes)
			WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (next value for MAXSEQ,'SR',?,?)", ownerid, doctype);
	}

	@Test
	void aNewLeakMocIsRoutedOnceItsAttachmentsAndOwnersAreThere() throws Exception {
		Ui ui = new Ui("SYSADMIN", "ZZ_LEAKMOC");
		String shown = ui.fire("INSERT", null);
		// Reads the uid after "record SR ", a 10-character prefix, in the insert output.
		long uid = Long.parseLong(shown.substring(shown.indexOf("record SR ") + 10).split("\n")[0]);
		ui.fire("SAVE", null);
		Object ticketid = WebApp.value("select TICKETID from SR where TICKETUID=?", uid);
		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_CLOSE_CHECKLIST where TICKETID=?", ticketid));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_MOC_CLOSURE_FORM where TICKETID=?", ticketid));

		// Four of the five required folders are present, so the missing 1訓練與宣導文件 is named.
		attach(uid, "1克漏可行評估表", "1克漏風險評估表", "1應變計劃", "1會議記錄");
		assertTrue(ui.fire("ROUTEWF", null).contains("warning: 附件資料夾「1訓練與宣導文件」未上傳！"));
		attach(uid, "1訓練與宣導文件");
		assertTrue(ui.fire("ROUTEWF", null).contains("warning: 「機械課承辦」尚未填寫！"));
		ui.set(null, "ZZ_MACS_OWNER", "M95");
		assertTrue(ui.fire("ROUTEWF", null).contains("warning: 「ITPM分工區域」尚未填寫！"));
		// Nothing starts while a field is still missing.
		assertEquals(0L, WebApp.value("select count(*) from WFINSTANCE where OWNERID=?", uid));
		ui.set(null, "ZZ_REGIONNAME", "R95");
		ui.fire("ROUTEWF", null);
		assertEquals(1L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='SR' and OWNERID=? and PROCESSNAME='LEAKMOC'", uid));
	}

	@Test
	void aLeakMocUnderReviewNeedsItsClosingDates() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS) values (?,?,?)", 9501, "LK950", "NEW");
		WebApp.sql("insert into ZZ_MOC_CLOSE_CHECKLIST (ZZ_MOC_CLOSE_CHECKLISTID, TICKETID) values (?,?)", 9502, "LK950");
		WebApp.sql("insert into ZZ_MOC_CLOSURE_FORM (ZZ_MOC_CLOSURE_FORMID, TICKETID) values (?,?)", 9503, "LK950");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_LEAKMOC", "uniqueid", "9501");

		// The manual switch logs WREVIEWING with its memo. Routing then first requires the
		// checklist's test-run date and then the closure form's actual completion date.
		ui.fire("TO_WREVIEWING", null);
		assertTrue(ui.fire("ROUTEWF", null).contains("message:  「試車完成日期」為必填！"));
		assertEquals("WREVIEWING", WebApp.value("select STATUS from TKSTATUS where TICKETID='LK950' and MEMO='切換至「待結案審查」(手動)'"));
		WebApp.sql("update ZZ_MOC_CLOSE_CHECKLIST set TESTRUNDATE=now() where TICKETID='LK950'");
		ui.event("event", "loadapp", "value", "ZZ_LEAKMOC", "uniqueid", "9501");
		assertTrue(ui.fire("ROUTEWF", null).contains("message:  變更管理結案表 →「變更案實際完成日期」為必填！"));
		// The download-all URL carries the ticket id.
		assertTrue(ui.fire("DOWNLOAD_ALL_DOCLINKS", null).contains("url: /maximo/MocDownload.do?&searchStr=LK950&uisessionid="));
	}
}
