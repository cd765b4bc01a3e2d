/*
 * Tests the PM spreadsheet import on the PLUSGPM app. Each test seeds rows with WebApp.sql and
 * builds a sheet through upload. It then fires importdata on PM_IMPORT and checks both the stored
 * PM rows and the messages that later refresh calls show. The cases are a good add plus update,
 * rows that fail every field check, and a sheet with no data rows.
 */
package pridavo.beans.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustPMImpBeanTest {

	private static final String[] COLUMNS = { "ACTTYPE", "PMNUM", "DESCRIPTION", "ROUTE", "LOCATION", "ASSETNUM", "F_PLANNER", "FREQUENCY", "FREQUNIT", "NEXTDATE" };
	private static final String[] TITLES = { "動作", "PM編號", "說明", "路線", "位置", "設備", "計畫員", "頻率", "單位", "下次日期" };

	/**
	 * all holds TITLES first and then each given row in order, nulls included. For example,
	 * upload() with no rows gives a one-row array holding only the titles.
	 */
	private static Ui upload(String[]... rows) throws Exception {
		String[][] all = new String[rows.length + 1][];
		all[0] = TITLES;
		System.arraycopy(rows, 0, all, 1, rows.length);
		Ui ui = new Ui("SYSADMIN", "PLUSGPM");
		ui.event("event", "opendialog", "value", "PM_IMPORT_DLG", "targetid", "PM_IMPORT");
		ui.upload("pm.xls", Ui.workbook(false, "PM", COLUMNS, all));
		return ui;
	}

	@Test
	void importsAndAppliesThePms() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 60001, "L-600");
		WebApp.sql("insert into PM (PMID, PMNUM, DESCRIPTION, FREQUENCY) values (?,?,?,?)", 60002, "PM-602", "舊", 1);
		// The summaries below count 2 rows, so the null row between the two data rows counts as
		// neither a success nor a failure.
		Ui ui = upload(new String[] { "A", "pm-601", "新保養", "", "l-600", "", "", "3", "MONTHS", "2026/07/01" }, null,
				new String[] { "U", "PM-602", "改", "", "", "", "", "=2*3", "", "" });

		assertTrue(ui.fire("importdata", "PM_IMPORT").contains("warning: 匯入完成：共 2 筆，成功 2 筆，失敗 0 筆。"));
		// The first refresh after the import repeats the summary. The refresh at the end of the
		// test reports instead that this batch was already imported and must be uploaded again.
		assertTrue(ui.fire("refresh", "PM_IMPORT").contains("warning: 匯入完成：共 2 筆，成功 2 筆，失敗 0 筆。"));

		// The sheet gave pm-601 and l-600 in lower case, yet they are found as PM-601 and L-600,
		// so keys are stored upper-cased.
		assertEquals("L-600", WebApp.value("select LOCATION from PM where PMNUM='PM-601'"));
		assertEquals(3, WebApp.value("select FREQUENCY from PM where PMNUM='PM-601'"));
		// The formula cell =2*3 is stored as FREQUENCY 6, and DESCRIPTION 舊 is replaced by 改.
		assertEquals("改 6", WebApp.value("select DESCRIPTION || ' ' || FREQUENCY from PM where PMNUM='PM-602'"));
		assertTrue(ui.fire("refresh", "PM_IMPORT").contains("message: 此批資料已執行過匯入，請重新上傳。"));
	}

	@Test
	void marksTheRowsThatFailTheChecksAndRefusesToApplyThem() throws Exception {
		// This is P followed by 40 digits, 41 characters in all, one more than the PMNUM limit
		// named in the expected error.
		String longNum = "P1234567890123456789012345678901234567890";
		Ui ui = upload(new String[] { "A", longNum, "說明", "NOROUTE", "NOLOC", "NOASSET", "NOBODY", "", "", "" });

		// The per-row errors appear in the table refresh and the counts in the import output, so
		// the two outputs are joined and searched together.
		String shown = ui.fire("importdata", "PM_IMPORT") + ui.fire("refreshTable", "dummyimport_PM_table");
		assertTrue(shown.contains("成功 0 筆，失敗 1 筆"), shown);
		for (String error : new String[] { "PMNUM長度超過40", "ROUTE:NOROUTE不存在", "LOCATION:NOLOC不存在", "ASSETNUM:NOASSET不存在", "F_PLANNER:NOBODY不存在", "FREQUENCY: 不可為空值" })
			assertTrue(shown.contains(error), error + "\n" + shown);
		assertTrue(shown.contains("ERROR=1."), shown);
		assertTrue(ui.fire("refresh", "PM_IMPORT").contains("message: 上傳的資料有錯誤，請修正後重新上傳。"));
	}

	@Test
	void refusesAnEmptySheet() throws Exception {
		// With no data rows the sheet holds only the titles row.
		Ui ui = upload();
		ui.fire("importdata", "PM_IMPORT");
		assertTrue(ui.fire("refresh", "PM_IMPORT").contains("message: 沒有資料可匯入。"));
	}
}
