/*
 * Checks how collaboration records on a MOC execution item are confirmed and protected. The record
 * helper seeds ZZ_MOC_COLL_RECORD rows, and Ui sessions for different users then fire confirmDoc1,
 * confirmDoc2, cell edits and row deletions. Afterwards the test reads back the item's finish
 * date, the records' RENC_DATE and the SR status. Confirmation is refused while the status is
 * wrong or while any planner lacks a completion date. Only the confirmation that completes every
 * record finishes the item.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class MocCtrExeBeanTest {

	/**
	 * Null date strings become SQL nulls. Other strings must use Timestamp.valueOf's yyyy-mm-dd
	 * hh:mm:ss form, or the call throws IllegalArgumentException.
	 */
	private static void record(long id, String ticketid, String list, String planner, String compDate, String recDate) throws Exception {
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_PLANNER, COMP_DATE, REC_DATE) values (?,?,?,?,?,?)", id, ticketid, list,
				planner, compDate == null ? null : Timestamp.valueOf(compDate), recDate == null ? null : Timestamp.valueOf(recDate));
	}

	@Test
	void theLastPlannerToConfirmFinishesTheItemAndMovesTheMoc() throws Exception {
		WebApp.user("PL97", "D97");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, F_APPLYDEPT) values (?,?,?,?)", 9701, "MOC970", "WACTING", "D97");
		WebApp.sql("insert into ZZ_MOC_CTR_EXE_ITEM (ZZ_MOC_CTR_EXE_ITEMID, TICKETID, ITEM_1) values (?,?,?)", 9702, "MOC970", 1);
		record(9703, "MOC970", "DU_1", "SYSADMIN", null, null);
		record(9704, "MOC970", "DU_1", "PL97", "2026-05-10 00:00:00", null);
		Ui admin = new Ui("SYSADMIN", null);
		admin.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9701");
		// While the status is WACTING, confirmation is refused with a status message.
		assertTrue(admin.fire("confirmDoc1", "MOC_DU_1").contains("message: 狀態為「待執行」"));
		WebApp.sql("update SR set STATUS='DESIGN' where TICKETUID=9701");
		// The app is loaded again so the session sees the status written by SQL.
		admin.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9701");
		// SYSADMIN's record still lacks COMP_DATE, so the refusal names that planner.
		assertTrue(admin.fire("confirmDoc1", "MOC_DU_1").contains("message: 1.方法技術：系統管理者 尚未填寫完成日期，無法確認！"));
		assertTrue(admin.fire("confirmDoc2", "MOC_DU_1").contains("message: 「派工清單」空白，不需確認！"));

		WebApp.sql("update ZZ_MOC_COLL_RECORD set COMP_DATE=? where ZZ_MOC_COLL_RECORDID=9703", Timestamp.valueOf("2026-05-03 00:00:00"));
		admin.fire("confirmDoc1", "MOC_DU_1");
		// SYSADMIN's confirmation alone must not write the item's finish date.
		assertEquals(null, WebApp.value("select ITEM_1_FINSIHDATE from ZZ_MOC_CTR_EXE_ITEM where TICKETID='MOC970'"));
		Ui planner = new Ui("PL97", null);
		planner.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9701");
		assertTrue(planner.fire("confirmDoc1", "MOC_DU_1").contains("warning: 1.方法技術：派工清單人員皆已確認"));

		// The finish date equals PL97's COMP_DATE, which is the later of the two records' dates.
		assertEquals(Timestamp.valueOf("2026-05-10 00:00:00"), WebApp.value("select ITEM_1_FINSIHDATE from ZZ_MOC_CTR_EXE_ITEM where TICKETID='MOC970'"));
		// Both records received RENC_DATE when the last planner confirmed.
		assertEquals(2L, WebApp.value("select count(*) from ZZ_MOC_COLL_RECORD where TICKETID='MOC970' and RENC_DATE is not null"));
		// Finishing the item moves the SR from DESIGN to WCHECKING.
		assertEquals("WCHECKING", WebApp.value("select STATUS from SR where TICKETUID=9701"));
		assertTrue(planner.fire("confirmDoc1", "MOC_DU_1").contains("message: 該項目已有完成日期！不須再確認！"));
	}

	@Test
	void confirmedAndReceivedRowsStay() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS) values (?,?,?)", 9711, "MOC971", "DESIGN");
		record(9712, "MOC971", "DU_1", "SYSADMIN", "2026-05-03 00:00:00", null);
		// Giving RENC_DATE a value marks record 9712 as confirmed.
		WebApp.sql("update ZZ_MOC_COLL_RECORD set RENC_DATE=COMP_DATE where ZZ_MOC_COLL_RECORDID=9712");
		// Record 9713 has REC_DATE, so it counts as received; record 9714 has neither date.
		record(9713, "MOC971", "DU_10", "P971", null, "2026-05-01 00:00:00");
		record(9714, "MOC971", "DU_10", "P972", null, null);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9711");

		ui.fire("refreshTable", "MOC_DU_1");
		// A confirmed record's completion date is read-only.
		assertTrue(ui.set("MOC_DU_1", "COMP_DATE", "2026/06/01").contains("message: 欄位 COMP_DATE 為唯讀"));
		assertTrue(ui.event("event", "toggledeleterow", "targetid", "MOC_DU_1", "row", "0").contains("warning: 此人員已執行完成並確認過，無法刪除！"));
		assertTrue(ui.event("event", "toggledeleterow", "targetid", "MOC_DU_10", "row", "0").contains("warning: 已接件人員，無法刪除！"));
		// Row 1 of this tab is the unreceived record, so its deletion is allowed; after saving, 2
		// of the 3 seeded records remain.
		ui.event("event", "toggledeleterow", "targetid", "MOC_DU_10", "row", "1");
		ui.fire("SAVE", null);
		assertEquals(2L, WebApp.value("select count(*) from ZZ_MOC_COLL_RECORD where TICKETID='MOC971'"));
	}
}
