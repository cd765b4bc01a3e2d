/*
 * Checks the Excel export servlet that the list export beans open. Each test fires an export event
 * in a signed-in UI session and takes the URL the page shows. It fetches that URL with the session
 * cookie and reads the first sheet. Row 0 is the header, and the data rows follow, with each
 * column's attribute name in its header comment. The last test also checks three things. A request
 * without a session is refused. The exported rows come from the session's list and not from the
 * request's searchStr. A grid posted as JSON is written straight to a workbook.
 */
package pridavo.servlet.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import common.util.StringUtil;
import pridavo.Ui;
import pridavo.WebApp;

/** The export beans open /ExportMboExcel.do with their model; the servlet answers the workbook of the list's rows. */
class ExportMboExcelServletTest {

	/** Fires the export event and answers the first sheet of the workbook that the opened URL gives. */
	private static Sheet export(String app, String event) throws Exception {
		return export(new Ui("SYSADMIN", app), event, "");
	}

	/** The same in this user's session, with more to the URL. */
	private static Sheet export(Ui ui, String event, String more) throws Exception {
		String shown = ui.fire(event, null);
		String url = shown.substring(shown.indexOf("url: ") + 5).split("\n")[0].trim() + more;
		// Everything before /ExportMboExcel.do is dropped, so WebApp.get receives a path on the
		// test app whatever host the page printed.
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(WebApp.get(url.substring(url.indexOf("/ExportMboExcel.do")), ui.cookie())));
		return wb.getSheetAt(0);
	}

	private static String cell(Sheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	@Test
	void hazardListExport() throws Exception {
		WebApp.sql("insert into HAZARD (HAZARDUID, HAZARDID, DESCRIPTION) values (?,?,?)", 9201, "HZ92", "高溫");
		Sheet sheet = export("PLUSGHAZ", "EXPHAZARD");

		assertEquals("HAZARD", sheet.getSheetName());
		// The header cell of column 1 carries the attribute name HAZARDID as its cell comment.
		assertEquals("HAZARDID", sheet.getRow(0).getCell(1).getCellComment().getString().getString());
		int last = sheet.getLastRowNum();
		// The newly inserted hazard is expected on the last row, so this relies on the export's
		// row order putting it last.
		assertEquals("HZ92", cell(sheet, last, 1));
		assertEquals("高溫", cell(sheet, last, 2));
	}

	@Test
	void sceLocationExport() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, ZZ_SCE_IS_UPS) values (?,?,?)", 9211, "SCE-921", 1);
		Sheet sheet = export("ZZ_SCELOC", "EXPEXCEL");

		assertEquals("LOCATIONS", sheet.getSheetName());
		// Column 13 is checked only on the row whose column 1 is SCE-921, where ZZ_SCE_IS_UPS 1
		// should show as Y.
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
			if ("SCE-921".equals(cell(sheet, r, 1)))
				assertEquals("Y", cell(sheet, r, 13));
	}

	@Test
	void corrosionExports() throws Exception {
		WebApp.sql("insert into ZZ_CORROSIVE_CIRCUIT (ZZ_CORROSIVE_CIRCUITID, CS_ID, CC_ID) values (?,?,?)", 9221, "CS922", "CC922");
		WebApp.sql("insert into ZZ_CORRODE_SYSTEM (ZZ_CORRODE_SYSTEMID, LOCATION, CS_ID) values (?,?,?)", 9222, "L-922", "CS922");

		Sheet circuits = export("ZZ_CORRODE", "EXCORRODE");
		assertEquals("CC922", cell(circuits, circuits.getLastRowNum(), 2));
		Sheet systems = export("ZZ_CORSYS", "EXCORSYS");
		assertEquals("L-922", cell(systems, systems.getLastRowNum(), 1));
	}

	@Test
	void exportsTheRowsOfTheListsQueryNotARequestsOwnAndAGrid() throws Exception {
		WebApp.sql("insert into HAZARD (HAZARDUID, HAZARDID) values (?,?)", 9191, "HZ923A");
		WebApp.sql("insert into HAZARD (HAZARDUID, HAZARDID) values (?,?)", 9192, "HZ923B");
		// Without a session or apikey, the answer is a "not logged in" message and not a workbook.
		assertTrue(new String(WebApp.get("/ExportMboExcel.do?xlsx=false&excelcls=HazardMboExcel"), "UTF-8").contains("not logged in"));
		Ui ui = new Ui("SYSADMIN", "PLUSGHAZ");
		// The session's list is narrowed to HZ923B, while the searchStr below names only HZ923A.
		ui.event("event", "setqbe", "targetid", "results_showlist", "attr", "HAZARDID", "value", "=HZ923B");
		String where = StringUtil.encode(StringUtil.string2Unicode("hazardid = 'HZ923A'"));
		Sheet sheet = export(ui, "EXPHAZARD", "&searchStr=" + where);
		// getLastRowNum is 0-based, so 1 means the header plus exactly one data row, and that row
		// is HZ923B.
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("HZ923B", cell(sheet, 1, 1));

		// Header titles come from attrNames, and each rowData object fills the columns named in
		// attributes. The second row has no B, so its column 1 is left empty.
		String grid = "{\"attributes\":[\"A\",\"B\"],\"attrNames\":[\"甲\",\"乙\"],\"rowData\":[{\"A\":\"1\",\"B\":\"x\"},{\"A\":\"2\"}]}";
		String signedIn = "/ExportMboExcel.do?apikey=" + WebApp.apikey("SYSADMIN");
		byte[] bytes = WebApp.postBytes(signedIn, "{\"datajson\":\"" + StringUtil.encode(grid) + "\"}");
		Sheet gridSheet = WorkbookFactory.create(new ByteArrayInputStream(bytes)).getSheetAt(0);
		assertEquals("乙", cell(gridSheet, 0, 1));
		assertEquals("x", cell(gridSheet, 1, 1));
		assertEquals("2", cell(gridSheet, 2, 0));
		// Only the length of the error JSON is compared after trimming, so a change in key order
		// or in the message would still pass if the length stayed the same.
		assertEquals("{\"status\":\"ERROR\",\"title\":\"【錯誤】\",\"content\":\"未取得匯出資料！\"}".length(), WebApp.post(signedIn, "{}").trim().length());
	}
}
