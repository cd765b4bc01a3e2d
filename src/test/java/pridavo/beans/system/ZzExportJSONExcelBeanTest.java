/*
 * Drives the ZZ_JSONEXCEL dialog end to end. A ZZ_JSON_EXCEL row holds a JSON config with declared
 * inputs, an SQL with :NAME parameters and column titles. The dialog is loaded by the button
 * value, filled and exported, and the URL it shows is fetched with the session cookie and read as
 * a workbook. A request without that session gets 404.
 */
package pridavo.beans.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzExportJSONExcelBeanTest {

	@Test
	void exportsTheReportOfTheInputValues() throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, DESCRIPTION, LOCATION) values (?,?,?,?)", 9601, "WO961", "巡檢", "L-96");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, DESCRIPTION, LOCATION) values (?,?,?,?)", 9602, "WO962", "他處", "L-97");
		// The report SQL filters on :LOCATION, bound from the dialog's LOCATION input, while
		// STATUS is declared but left empty; only WO961 lies at L-96, so the export must keep it
		// and drop WO962.
		WebApp.sql("insert into ZZ_JSON_EXCEL (ZZ_JSON_EXCELID, EXCEL_ID, NAME, JSONCONFIG) values (?,?,?,?)", 9603, "RPT96", "工單報表",
				"{\"fileName\":\"WO\",\"inputs\":[{\"inputName\":\"LOCATION\",\"label\":\"位置\",\"required\":true},{\"inputName\":\"STATUS\"}],"
						+ "\"sql\":\"select WONUM, DESCRIPTION from WORKORDER where LOCATION = :LOCATION order by WONUM\","
						+ "\"columns\":[{\"field\":\"WONUM\",\"title\":\"工單\"},{\"field\":\"DESCRIPTION\",\"title\":\"說明\"}]}");
		Ui ui = new Ui("SYSADMIN", "ZZ_JSONEXCEL");

		// An EXCEL_ID that matches no ZZ_JSON_EXCEL row gives a message naming the value instead
		// of an empty dialog.
		assertTrue(ui.event("event", "refreshTable", "targetid", "JSONEXCEL_DIALOG", "value", "NOSUCH").contains("message: 匯出JSON_EXCEL錯誤，pushbutton value='NOSUCH' 找不到對應的mbo。"));
		assertTrue(ui.event("event", "refreshTable", "targetid", "JSONEXCEL_DIALOG", "value", "RPT96").contains("EXCEL_ID=RPT96 NAME=工單報表"));
		ui.set("JSONEXCEL_DIALOG", "LOCATION", "L-96");
		String shown = ui.fire("export_excel", "JSONEXCEL_DIALOG");

		// The shown URL is cut at "/ExportJSONExcel.do" and re-rooted at the test server, so the
		// check does not depend on the host the bean puts in front.
		String url = shown.substring(shown.indexOf("url: ") + 5).split("\n")[0].trim();
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url(url.substring(url.indexOf("/ExportJSONExcel.do")))).openConnection();
		// The download is tied to the session that ran the export, hence the cookie; the last
		// assertion shows the bare path without it is not found.
		conn.setRequestProperty("Cookie", ui.cookie());
		assertTrue(conn.getHeaderField("Content-Disposition").startsWith("attachment; filename=WO-"));
		Sheet sheet = WorkbookFactory.create(conn.getInputStream()).getSheetAt(0);
		// getLastRowNum is zero-based, so 1 means the title row plus one data row, WO961.
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("工單", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("WO961", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals(404, ((HttpURLConnection) new URL(WebApp.url("/ExportJSONExcel.do")).openConnection()).getResponseCode());
	}
}
