/*
 * Builds .xls workbooks in memory and uploads them to the PLUSGWO WO_IMPORT dialog. Each sheet is
 * named after the parent work order, and the first cell of each row is a tag such as WO, CWO,
 * CWO.IN, MA, LA or WO.LOC that selects the record the row fills. importdata reports counts, and
 * after refresh the rows are in the tables; refreshing the same batch again is refused. A sheet
 * named Pattern sets the attribute that each cell of a tagged row fills.
 */
package pridavo.beans.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustPlusGWOImpBeanTest {

	/**
	 * Writes array r as row r, each string into cell c as text; callers overwrite single cells
	 * afterwards when a number or time is needed.
	 */
	private static void sheet(HSSFWorkbook wb, String name, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
	}

	/**
	 * Serialises the workbook, opens the import dialog in a new session and uploads the bytes as
	 * wo.xls; the returned Ui is the session that then fires importdata.
	 */
	private static Ui importBook(HSSFWorkbook wb) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		wb.write(bytes);
		Ui ui = new Ui("SYSADMIN", "PLUSGWO");
		ui.event("event", "opendialog", "value", "WO_IMPORT_DLG", "targetid", "WO_IMPORT");
		ui.upload("wo.xls", bytes.toByteArray());
		return ui;
	}

	@Test
	void importsTheChildOrdersWithTheirActuals() throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, DESCRIPTION) values (?,?,?)", 70001, "W70000002", "舊說明");
		HSSFWorkbook wb = new HSSFWorkbook();
		// With no Pattern sheet the fixed layout applies: the CWO row gives the child number and
		// description, and the CWO.IN row's A-71 ends up as the child's ASSETNUM instead of A-70
		// from the CWO row; MA carries item and store, LA labour.
		sheet(wb, "W70000001", new String[] { "WO", "", "W70000001", "年度大修" },
				new String[] { "CWO", "W70000002", "更換軸承", "L-70", "位置", "A-70", "設備" },
				new String[] { "CWO.IN", "", "A-71" },
				new String[] { "MA", "ITEM70", "軸承", "", "STORE1", "2", "2" },
				new String[] { "LA", "LAB70", "05/01/2026", "4", "", "08:00", "12:00" });
		// The LA row's hours and start time are replaced with numeric cells, 1.5 and an Excel day
		// fraction formatted h:mm, so the import must read numbers and time-formatted cells as
		// well as text; DateUtil.convertTime turns "08:30" into 8.5/24, about 0.354.
		Row la = wb.getSheet("W70000001").getRow(4);
		la.getCell(3).setCellValue(1.5);
		CellStyle time = wb.createCellStyle();
		time.setDataFormat(wb.createDataFormat().getFormat("h:mm"));
		la.getCell(5).setCellValue(DateUtil.convertTime("08:30"));
		la.getCell(5).setCellStyle(time);
		Ui ui = importBook(wb);

		// One sheet holds one child order, which is counted once and imports without failure.
		assertTrue(ui.fire("importdata", "WO_IMPORT").contains("warning: 上傳完成：共 1 筆，成功 1 筆，失敗 0 筆。"));
		ui.fire("refresh", "WO_IMPORT");

		assertEquals("更換軸承", WebApp.value("select DESCRIPTION from WORKORDER where WONUM='W70000002'"));
		assertEquals("A-71", WebApp.value("select ASSETNUM from WORKORDER where WONUM='W70000002'"));
		assertEquals("W70000001", WebApp.value("select PARENT from WORKORDER where WONUM='W70000002'"));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) WebApp.value("select QUANTITY from MATUSETRANS where REFWO='W70000002' and ITEMNUM='ITEM70'")));
		// The LA row's text date is read with the day before the month, as the expected STARTDATE
		// shows.
		assertEquals(Timestamp.valueOf("2026-01-05 00:00:00"), WebApp.value("select STARTDATE from LABTRANS where REFWO='W70000002'"));
		// REGULARHRS comes back with two decimals, so 1.5 reads 1.50, and STARTTIME is the numeric
		// 08:30, not the 08:00 text it replaced.
		assertEquals("1.50 08:30", WebApp.value("select REGULARHRS || ' ' || STARTTIME from LABTRANS where REFWO='W70000002'"));
		// Refreshing the same batch again gives a message to upload anew instead of importing
		// twice.
		assertTrue(ui.fire("refresh", "WO_IMPORT").contains("message: 此批資料已執行過匯入，請重新上傳。"));
	}

	@Test
	void aPatternSheetMapsTheColumns() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The Pattern sheet names, for each tag, the attribute each later cell fills: CWO cells
		// become DESCRIPTION then WONUM, the other way round from the fixed layout, and the first
		// CWO.IN cell becomes LOCATION.
		sheet(wb, "Pattern", new String[] { "WO", "WONUM" }, new String[] { "CWO", "DESCRIPTION", "WONUM" }, new String[] { "CWO.IN", "LOCATION" });
		sheet(wb, "W70000011", new String[] { "WO", "W70000011" }, new String[] { "CWO", "換閥", "W70000012" }, new String[] { "CWO.IN", "L-71" });
		Ui ui = importBook(wb);
		ui.fire("importdata", "WO_IMPORT");
		ui.fire("refresh", "WO_IMPORT");

		assertEquals("L-71", WebApp.value("select LOCATION from WORKORDER where WONUM='W70000012'"));
		assertEquals("換閥", WebApp.value("select DESCRIPTION from WORKORDER where WONUM='W70000012'"));

		wb = new HSSFWorkbook();
		// A Pattern that keys the parent row by WO.LOC instead of WO still gives an upload summary
		// rather than an error.
		sheet(wb, "Pattern", new String[] { "WO.LOC", "LOCATION" }, new String[] { "CWO", "DESCRIPTION", "WONUM" });
		sheet(wb, "W70000021", new String[] { "WO.LOC", "L-72" }, new String[] { "CWO", "換管", "W70000022" });
		ui = importBook(wb);
		String shown = ui.fire("importdata", "WO_IMPORT");
		assertTrue(shown.contains("warning: 上傳完成："), shown);
	}
}
