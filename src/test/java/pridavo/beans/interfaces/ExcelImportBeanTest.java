/*
 * Tests the generic import with several app configurations. imp uploads a workbook made by
 * Ui.workbook, stages it with importdata, imports it with saveData and shows the staged rows with
 * their IMPSTATUS. The cases cover hazards by action code, P&ID rows taking the loaded location,
 * corrosion circuits and systems, CML sequences, checks on drawing rows, and an import with
 * nothing staged.
 */
package pridavo.beans.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** The generic import (upload, importdata, saveData) through each of its configured beans. */
class ExcelImportBeanTest {

	/** Uploads the rows, imports them and answers the import's message and the staged rows with their status. */
	private static String imp(String app, String datasrc, boolean xlsx, String sheet, String[] attrs, String[]... rows) throws Exception {
		Ui ui = new Ui("SYSADMIN", app);
		ui.upload(xlsx ? "rows.xlsx" : "rows.xls", Ui.workbook(xlsx, sheet, attrs, rows));
		String shown = ui.fire("importdata", null);
		// The upload count must equal the number of rows passed in.
		assertTrue(shown.contains("warning: 上傳完成：共 " + rows.length + " 筆"), shown);
		shown = ui.fire("saveData", null) + ui.fire("refreshTable", datasrc);
		// A second saveData on the same batch is refused, so each uploaded batch imports once.
		assertTrue(ui.fire("saveData", null).contains("message: 此批資料已執行過匯入，請重新上傳。"));
		return shown;
	}

	@Test
	void hazardsAreAddedUpdatedAndDeletedByTheirAction() throws Exception {
		// HZ91U starts with HAZARDTYPE GAS. The update row leaves HAZARDTYPE blank, and the
		// expected result still has GAS, so a blank cell keeps the stored value.
		WebApp.sql("insert into HAZARD (HAZARDUID, HAZARDID, DESCRIPTION, HAZARDTYPE) values (?,?,?,?)", 9101, "HZ91U", "舊說明", "GAS");
		WebApp.sql("insert into HAZARD (HAZARDUID, HAZARDID, DESCRIPTION) values (?,?,?)", 9102, "HZ91D", "待刪除");
		String[] attrs = { "ACTIONTYPE", "HAZARDID", "DESCRIPTION", "HAZARDTYPE" };

		// Rows: A adds HZ91A, U updates HZ91U, D deletes HZ91D, A repeats the existing HZ91U, and
		// X is an action code not handled.
		String shown = imp("ZZ_HAZARDIMP", "HazardImport_TableDS", false, "HAZARD", attrs, new String[] { "A", "HZ91A", "新危害", "FIRE" },
				new String[] { "U", "HZ91U", "新說明", "" }, new String[] { "D", "HZ91D", "", "" }, new String[] { "A", "HZ91U", "重複", "" },
				new String[] { "X", "HZ91X", "", "" });

		assertTrue(shown.contains("warning: 匯入完成：共 5 筆，成功 4 筆，失敗 1 筆。"), shown);
		assertEquals("新危害", WebApp.value("select DESCRIPTION from HAZARD where HAZARDID='HZ91A'"));
		assertEquals("新說明 GAS", WebApp.value("select DESCRIPTION || ' ' || HAZARDTYPE from HAZARD where HAZARDID='HZ91U'"));
		assertEquals(0L, WebApp.value("select count(*) from HAZARD where HAZARDID='HZ91D'"));
		// The repeated add of HZ91U is expected to be marked as an id that already exists.
		assertTrue(shown.contains(" ACTIONTYPE=A IMPSTATUS=匯入失敗！  ID已存在 HAZARDID=HZ91U"), shown);
		assertTrue(shown.contains(" ACTIONTYPE=X IMPSTATUS=[ActionTyp不支援] HAZARDID=HZ91X"), shown);
	}

	@Test
	void pidRowsTakeTheCurrentLocation() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 9111, "A-911");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_LOCPIDIMP", "uniqueid", "9111");
		// The null passed as the first row leaves a blank row before the single data row.
		ui.upload("pid.xlsx", Ui.workbook(true, "ZZ_LOC_PID", new String[] { "ACTIONTYPE", "PID_FINALNUM", "PID_PIDNUM", "DESCRIPTION" }, null,
				new String[] { "A", "F-911", "P-911", "流程圖" }));
		ui.fire("importdata", null);

		ui.fire("saveData", null);

		// PID_DEPT is expected to take the location of the record loaded before the upload.
		assertEquals("A-911", WebApp.value("select PID_DEPT from ZZ_LOC_PID where PID_FINALNUM='F-911' and PID_PIDNUM='P-911'"));
	}

	@Test
	void corrosionCircuitsAndSystemsAreImported() throws Exception {
		imp("ZZ_CORRODEIMP", "dummyimport_CORRODE_table", true, "ZZ_CORROSIVE_CIRCUIT", new String[] { "ACTIONTYPE", "CS_ID", "CC_ID", "DESCRIPTION" },
				new String[] { "A", "CS92", "CC92", "迴路" });
		imp("ZZ_CORSYSIMP", "dummyimport_CORSYS_table", true, "ZZ_CORRODE_SYSTEM", new String[] { "ACTIONTYPE", "LOCATION", "CS_ID", "DESCRIPTION" },
				new String[] { "A", "L-92", "CS92", "系統" });

		assertEquals("迴路", WebApp.value("select DESCRIPTION from ZZ_CORROSIVE_CIRCUIT where CS_ID='CS92' and CC_ID='CC92'"));
		assertEquals("系統", WebApp.value("select DESCRIPTION from ZZ_CORRODE_SYSTEM where LOCATION='L-92' and CS_ID='CS92'"));
	}

	@Test
	void cmlPointsAreNumberedInSteps() throws Exception {
		imp("ZZ_WOCMLIMP", "dummyimport_WOCML_table", false, "INSPFIELDRESULT", new String[] { "ACTIONTYPE", "INSPFORMNUM", "ZZ_CMLNUM", "ZZ_DES_THI" },
				new String[] { "A", "F93", "C1", "12.5" }, new String[] { "A", "F93", "C2", "10" });

		// Sequences go up in steps of 10, so C1 gets 10 and C2 gets 20, and ORGID is filled as
		// RBU.
		assertEquals(10, WebApp.value("select SEQUENCE from INSPFIELDRESULT where INSPFORMNUM='F93' and ZZ_CMLNUM='C1'"));
		assertEquals(20, WebApp.value("select SEQUENCE from INSPFIELDRESULT where INSPFORMNUM='F93' and ZZ_CMLNUM='C2'"));
		assertEquals("RBU", WebApp.value("select ORGID from INSPFIELDRESULT where INSPFORMNUM='F93' and ZZ_CMLNUM='C2'"));
	}

	@Test
	void drawingRowsAreCheckedBeforeTheirInsert() throws Exception {
		// WORKSHOP "AB1" has three characters and fails the length check. "AB-1" has four but
		// includes '-' and fails the character check. "AB12" passes both checks but its insert
		// fails.
		String shown = imp("ZZ_CPCTBIMP", "Import_TableDS", true, "ZZ_CPC_TB_IMP_TMP", new String[] { "ACTIONTYPE", "DIAGRAM_NAME", "WORKSHOP", "AREA" },
				new String[] { "A", "圖一", "AB1", "" }, new String[] { "A", "圖二", "AB-1", "" }, new String[] { "A", "圖三", "AB12", "CD34" });

		assertTrue(shown.contains("成功 0 筆，失敗 3 筆"), shown);
		assertTrue(shown.contains("IMPSTATUS=欄位「工場」需為四碼！ DIAGRAM_NAME=圖一"), shown);
		assertTrue(shown.contains("IMPSTATUS=欄位「工場」只可為數字或英文！ DIAGRAM_NAME=圖二"), shown);
		assertTrue(shown.contains("IMPSTATUS=匯入失敗！ 資料庫錯誤 DIAGRAM_NAME=圖三"), shown);
		// downloadImportTemplate answers a url line naming the template workbook.
		assertTrue(new Ui("SYSADMIN", "ZZ_CPCTBIMP").fire("downloadImportTemplate", null).contains("url: http://docs.example/default/圖件資料匯入_v1.xlsx"));
	}

	@Test
	void refusesAnEmptyImport() throws Exception {
		// A fresh Ui has nothing staged, so saveData reports there is no data.
		assertTrue(new Ui("SYSADMIN", "ZZ_HAZARDIMP").fire("saveData", null).contains("warning: 沒有資料可匯入。"));
	}
}
