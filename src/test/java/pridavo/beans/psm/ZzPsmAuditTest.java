/*
 * Tests the PSM audit app ZZ_PSMAUDIT against an audit seeded by audit(id). Saving sets each
 * content row's CURT_STATUS from its responses. AUDIT_CONTENT_TABLE and AUDIT_CONTENT_LIST show
 * all content rows or only the unclosed ones. A new response copies the keys of the selected
 * content row. Each test passes its own id, so the rows it seeds cannot clash with another test's.
 */
package pridavo.beans.psm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzPsmAuditTest {

	/**
	 * Every id is derived from id: the main row is id, the content rows are id+1 to id+4 with
	 * TYPE_SERIAL 1 to 4, and the responses are id+5 to id+7. All content and response rows share
	 * PSM_AUDIT_NUM "P"+id, so audit(8400) gives content rows 8401 to 8404 under P8400.
	 */
	private static void audit(long id) throws Exception {
		WebApp.sql("insert into ZZ_PSM_AUDIT_MAIN (ZZ_PSM_AUDIT_MAINID, AUDITNUM) values (?,?)", id, "A" + id);
		// 1: 優良; 2: all responses closed; 3: one response open; 4: no responses
		WebApp.sql("insert into ZZ_PSM_AUDIT_CONTENT (ZZ_PSM_AUDIT_CONTENTID, ZZ_PSM_AUDIT_MAINID, PSM_AUDIT_NUM, TYPE_SERIAL, SUGG_TYPE, ORDERBY_MARK) values (?,?,?,?,?,?)",
				id + 1, id, "P" + id, "1", "優良", 1);
		WebApp.sql("insert into ZZ_PSM_AUDIT_CONTENT (ZZ_PSM_AUDIT_CONTENTID, ZZ_PSM_AUDIT_MAINID, PSM_AUDIT_NUM, TYPE_SERIAL, SUGG_TYPE, ORDERBY_MARK) values (?,?,?,?,?,?)",
				id + 2, id, "P" + id, "2", "建議", 2);
		WebApp.sql("insert into ZZ_PSM_AUDIT_CONTENT (ZZ_PSM_AUDIT_CONTENTID, ZZ_PSM_AUDIT_MAINID, PSM_AUDIT_NUM, TYPE_SERIAL, SUGG_TYPE, ORDERBY_MARK) values (?,?,?,?,?,?)",
				id + 3, id, "P" + id, "3", "建議", 3);
		WebApp.sql("insert into ZZ_PSM_AUDIT_CONTENT (ZZ_PSM_AUDIT_CONTENTID, ZZ_PSM_AUDIT_MAINID, PSM_AUDIT_NUM, TYPE_SERIAL, SUGG_TYPE, ORDERBY_MARK) values (?,?,?,?,?,?)",
				id + 4, id, "P" + id, "4", "建議", 4);
		WebApp.sql("insert into ZZ_PSM_AUDIT_RESPONSE (ZZ_PSM_AUDIT_RESPONSEID, PSM_AUDIT_NUM, TYPE_SERIAL, RES_NUM, STATUS) values (?,?,?,?,?)", id + 5, "P" + id, "2", 1, "已結案");
		WebApp.sql("insert into ZZ_PSM_AUDIT_RESPONSE (ZZ_PSM_AUDIT_RESPONSEID, PSM_AUDIT_NUM, TYPE_SERIAL, RES_NUM, STATUS) values (?,?,?,?,?)", id + 6, "P" + id, "3", 1, "已結案");
		// TYPE_SERIAL 3 gets two responses, one closed and one still 執行中, so its content row has
		// one open response.
		WebApp.sql("insert into ZZ_PSM_AUDIT_RESPONSE (ZZ_PSM_AUDIT_RESPONSEID, PSM_AUDIT_NUM, TYPE_SERIAL, RES_NUM, STATUS) values (?,?,?,?,?)", id + 7, "P" + id, "3", 2, "執行中");
	}

	private static Object status(long contentId) throws Exception {
		return WebApp.value("select CURT_STATUS from ZZ_PSM_AUDIT_CONTENT where ZZ_PSM_AUDIT_CONTENTID=?", contentId);
	}

	@Test
	void saveClosesTheContentRowsThatAreDone() throws Exception {
		audit(8400);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSMAUDIT", "uniqueid", "8400");

		ui.fire("SAVE", null);

		// Traced through the seeded data: 8401 is 優良 with no responses and becomes 已結案; 8402 has
		// only a closed response and becomes 已結案. 8403 still has an open response and stays 執行中,
		// and 8404 has no responses and is 執行中.
		assertEquals("已結案", status(8401));
		assertEquals("已結案", status(8402));
		assertEquals("執行中", status(8403));
		assertEquals("執行中", status(8404));
	}

	@Test
	void theContentTablesListAllOrOnlyUnclosedRows() throws Exception {
		audit(8410);
		// Closing the first two content rows lets the full and the filtered lists differ.
		WebApp.sql("update ZZ_PSM_AUDIT_CONTENT set CURT_STATUS='已結案' where ZZ_PSM_AUDIT_CONTENTID in (8411, 8412)");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSMAUDIT", "uniqueid", "8410");

		// The table lists all four rows and the list only the two unclosed ones. Each
		// TOGGLE_UNFINISHED switches the table between the two views, so the second call restores
		// the full one.
		assertTrue(ui.fire("refreshTable", "AUDIT_CONTENT_TABLE").contains("rows AUDIT_CONTENT_TABLE: 8411 8412 8413 8414"));
		assertTrue(ui.fire("refreshTable", "AUDIT_CONTENT_LIST").contains("rows AUDIT_CONTENT_LIST: 8413 8414"));
		assertTrue(ui.fire("TOGGLE_UNFINISHED", "AUDIT_CONTENT_TABLE").contains("rows AUDIT_CONTENT_TABLE: 8413 8414"));
		assertTrue(ui.fire("TOGGLE_UNFINISHED", "AUDIT_CONTENT_TABLE").contains("rows AUDIT_CONTENT_TABLE: 8411 8412 8413 8414"));

		// the list opens the record with unclosed rows only, or with all rows
		String row = String.valueOf(WebApp.value("select count(*) from ZZ_PSM_AUDIT_MAIN where ZZ_PSM_AUDIT_MAINID<8410"));
		// row is the count of audits with a smaller id, used as the index of audit 8410 in
		// results_showlist.
		ui.event("event", "CUST_SELECTRECORD", "targetid", "results_showlist", "value", row);
		assertTrue(ui.fire("refreshTable", "AUDIT_CONTENT_TABLE").contains("rows AUDIT_CONTENT_TABLE: 8413 8414"));
		ui.event("event", "selectrecord", "targetid", "results_showlist", "value", row);
		assertTrue(ui.fire("refreshTable", "AUDIT_CONTENT_TABLE").contains("rows AUDIT_CONTENT_TABLE: 8411 8412 8413 8414"));
	}

	@Test
	void aResponseTakesTheKeysOfItsContentRow() throws Exception {
		audit(8420);
		// Content row 8429 has no PSM_AUDIT_NUM or TYPE_SERIAL, and ORDERBY_MARK 9 puts it last,
		// at index 4.
		WebApp.sql("insert into ZZ_PSM_AUDIT_CONTENT (ZZ_PSM_AUDIT_CONTENTID, ZZ_PSM_AUDIT_MAINID, ORDERBY_MARK) values (?,?,?)", 8429, 8420, 9);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSMAUDIT", "uniqueid", "8420");

		// With no content row selected, the new response takes the keys of the first content row,
		// TYPE_SERIAL 1, as the count below shows.
		ui.event("event", "addrow", "targetid", "AUDIT_RESPONSE_TABLE", "row", null);
		ui.fire("SAVE", null);
		assertEquals(1L, WebApp.value("select count(*) from ZZ_PSM_AUDIT_RESPONSE where PSM_AUDIT_NUM='P8420' and TYPE_SERIAL='1'"));

		ui.event("event", "refreshTable", "targetid", "AUDIT_CONTENT_TABLE", "row", "4");
		// Selecting index 4, the keyless row 8429, makes addrow refuse with the message that the
		// content row needs both PSM keys.
		assertTrue(ui.fire("addrow", "AUDIT_RESPONSE_TABLE").contains("message:  選取的稽核內容，須有「PSM類別」及「PSM流水號」！"));
	}
}
