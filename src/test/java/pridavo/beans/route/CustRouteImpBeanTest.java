/*
 * Tests the route import on PLUSGROUTE from a two-sheet .xls built with Apache POI. ROUTE holds
 * the routes and ROUTE_STOP their stops, and sheet() places rows by index and upload() sends the
 * bytes. Success and failure are counted per route, not per stop. Each stop error is expected to
 * appear exactly once in the combined import output and import table.
 */
package pridavo.beans.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustRouteImpBeanTest {

	/**
	 * Row r of the sheet is rows[r], so a null entry leaves that row absent and every cell is
	 * written as a string.
	 */
	private static void sheet(HSSFWorkbook wb, String name, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null)
				continue; // a blank row
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
	}

	private static Ui upload(HSSFWorkbook wb) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// HSSFWorkbook writes the binary .xls format, matching the routes.xls name.
		wb.write(bytes);
		Ui ui = new Ui("SYSADMIN", "PLUSGROUTE");
		ui.event("event", "opendialog", "value", "ROUTE_IMPORT_DLG", "targetid", "ROUTE_IMPORT");
		ui.upload("routes.xls", bytes.toByteArray());
		return ui;
	}

	@Test
	void importsTheRoutesWithTheirStops() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 61001, "L-610");
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 61002, "L-611");
		HSSFWorkbook wb = new HSSFWorkbook();
		// Row 0 holds column names and row 1 is blank, so data starts at row 2. The second test
		// puts a titles row there instead, and both layouts import.
		sheet(wb, "ROUTE", new String[] { "ACTTYPE", "ROUTE", "DESCRIPTION" }, null, new String[] { "A", "R-61", "巡檢路線" },
				new String[] { "A", "R-62", "第二路線" });
		sheet(wb, "ROUTE_STOP", new String[] { "ROUTE", "STOPSEQUENCE", "LOCATION", "ASSETNUM" }, null, new String[] { "R-61", "1", "L-610", "" },
				new String[] { "R-61", "2", "L-611", "" }, new String[] { "R-62", "1", "L-610", "" });
		Ui ui = upload(wb);

		String shown = ui.fire("importdata", "ROUTE_IMPORT");
		// Two routes with three stops between them give two successes, so stops are not counted on
		// their own.
		assertTrue(shown.contains("成功 2 筆，失敗 0 筆"), shown);
		ui.fire("refresh", "ROUTE_IMPORT");

		assertEquals("巡檢路線", WebApp.value("select DESCRIPTION from ROUTES where ROUTE='R-61'"));
		assertEquals(2L, WebApp.value("select count(*) from ROUTE_STOP where ROUTE='R-61'"));
		assertEquals("L-611", WebApp.value("select LOCATION from ROUTE_STOP where ROUTE='R-61' and STOPSEQUENCE=2"));
		assertEquals(1L, WebApp.value("select count(*) from ROUTE_STOP where ROUTE='R-62'"));
	}

	@Test
	void aStopWithoutLocationOrAssetIsToldOnce() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The stop sheet has no ASSETNUM column and both stops of R-63 leave LOCATION blank. The
		// single failure is the route.
		sheet(wb, "ROUTE", new String[] { "ACTTYPE", "ROUTE", "DESCRIPTION" }, new String[] { "動作", "路線", "說明" }, new String[] { "A", "R-63", "缺位置" });
		sheet(wb, "ROUTE_STOP", new String[] { "ROUTE", "STOPSEQUENCE", "LOCATION" }, new String[] { "路線", "順序", "位置" }, new String[] { "R-63", "1", "" },
				new String[] { "R-63", "2", "" });
		Ui ui = upload(wb);

		String shown = ui.fire("importdata", "ROUTE_IMPORT") + ui.fire("refreshTable", "dummyimport_Route_table");
		assertTrue(shown.contains("成功 0 筆，失敗 1 筆"), shown);
		String error = "LOCATION / ASSETNUM 不可空白";
		// indexOf greater than 0 and equal to lastIndexOf means the error appears exactly once,
		// even though two stops lack a location.
		assertTrue(shown.indexOf(error) > 0 && shown.indexOf(error) == shown.lastIndexOf(error), shown);

		wb = new HSSFWorkbook();
		sheet(wb, "ROUTE", new String[] { "ACTTYPE", "ROUTE", "DESCRIPTION" }, null, new String[] { "A", "R-64", "錯位置" });
		sheet(wb, "ROUTE_STOP", new String[] { "ROUTE", "STOPSEQUENCE", "LOCATION", "ASSETNUM" }, null, new String[] { "R-64", "1", "NOLOC", "NOASSET" });
		ui = upload(wb);
		shown = ui.fire("importdata", "ROUTE_IMPORT") + ui.fire("refreshTable", "dummyimport_Route_table");
		error = "LOCATION:NOLOC不存在";
		assertTrue(shown.indexOf(error) > 0 && shown.indexOf(error) == shown.lastIndexOf(error), shown);
	}
}
