/*
 * Checks the ZZ_WO_INSP and ZZ_WO_CML screens for user WI82 of department G800 against work orders
 * seeded once for the class. It covers the department and region or date filters of the list, the
 * result checks before ROUTEWF, and refusals by the report buttons. It also reads the CML
 * spreadsheet export back with Apache POI. Work order 8212 is shared, so the report test changes
 * its WOL1 and STATUS and then sets them back to INSP82 and INPRG.
 */
package pridavo.beans.itpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Inspection and thickness (CML) inspection work orders of the user's department. */
class ZzWoInspAppBeanTest {

	@BeforeAll
	static void department() throws Exception {
		// Region 南82 (R8203) owns PM8204, which only work order 8211 uses. 8211 and 8212 belong to
		// G8xx departments, while 8213 is in H801.
		WebApp.user("WI82", "G800");
		WebApp.sql("insert into ZZ_REGION_MAIN (ZZ_REGION_MAINID, REGIONMID, OWNERDEPT) values (?,?,?)", 8201, "RM8201", "G800");
		WebApp.sql("insert into ZZ_REGION (ZZ_REGIONID, REGID, REGIONMID, NAME) values (?,?,?,?)", 8202, "R8202", "RM8201", "北82");
		WebApp.sql("insert into ZZ_REGION (ZZ_REGIONID, REGID, REGIONMID, NAME) values (?,?,?,?)", 8203, "R8203", "RM8201", "南82");
		WebApp.sql("insert into PM (PMID, PMNUM, ZZ_REGID) values (?,?,?)", 8204, "PM8204", "R8203");
		// 8211 and 8213 have a status date inside the filter window used below, and 8212's is
		// before it.
		wo(8211, "G801", "PM8204", "2026-05-01 00:00:00", "JP_01_HB");
		wo(8212, "G802", null, "2026-02-01 00:00:00", "JP82");
		wo(8213, "H801", null, "2026-05-01 00:00:00", "JP82");
	}

	private static void wo(long uid, String dept, String pmnum, String statusDate, String jpnum) throws Exception {
		// Every order is INPRG with WOL1 INSP82 and has an inspection result IR<uid> that points
		// to W<uid>.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, F_DEPT, PMNUM, STATUSDATE, JPNUM, STATUS, WOL1) values (?,?,?,?,?,?,'INPRG','INSP82')", uid, "W" + uid, dept,
				pmnum, Timestamp.valueOf(statusDate), jpnum);
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", uid, "IR" + uid, "W" + uid);
	}

	private static String list(Ui ui) throws Exception {
		String shown = ui.fire("refreshTable", "results_showlist");
		// Keeps only the "rows results_showlist:" line, so the " 8211" checks cannot match ids
		// elsewhere in the output.
		return shown.substring(shown.indexOf("rows results_showlist:")).split("\n")[0];
	}

	@Test
	void theListsKeepTheDepartmentAndFilterByStatusDateOrRegion() throws Exception {
		Ui ui = new Ui("WI82", "ZZ_WO_INSP");
		// 8213 of department H801 is left out of the list.
		assertTrue(list(ui).contains(" 8211") && list(ui).contains(" 8212") && !list(ui).contains(" 8213"), list(ui));
		String regions = ui.event("event", "lookup", "targetid", "REGION_COMBO_SECTION", "attr", "TEXT_1");
		assertTrue(regions.contains("NAME=北82") && regions.contains("NAME=南82"), regions);
		// The window uses yyyy/MM/dd dates; it keeps 8211 and drops 8212.
		ui.set("REGION_COMBO_SECTION", "DATETIME_1", "2026/04/01");
		ui.set("REGION_COMBO_SECTION", "DATETIME_2", "2026/06/01");
		ui.fire("FILTER_REGION", null);
		assertTrue(list(ui).contains(" 8211") && !list(ui).contains(" 8212"), list(ui));

		ui = new Ui("WI82", "ZZ_WO_CML");
		// On the CML screen the region name alone filters. 南82 keeps 8211 through PM8204's
		// ZZ_REGID R8203, and 8212, which has no PM, drops out.
		ui.set("REGION_COMBO_SECTION", "TEXT_1", "南82");
		ui.fire("FILTER_REGION", null);
		assertTrue(list(ui).contains(" 8211") && !list(ui).contains(" 8212"), list(ui));
	}

	@Test
	void resultsAreFilledCheckedBeforeRoutingAndGiveAServiceRequest() throws Exception {
		// Both field results of 8212 start with no result.
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_DESCRIPTION, ZZ_RESULT, LOCATION, ORGID) values (?,?,?,?,?,?)", 8221, "IR8212", "壓力82", null, "L8221", "RBU");
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_DESCRIPTION, ZZ_RESULT, LOCATION, ORGID) values (?,?,?,?,?,?)", 8222, "IR8212", "溫度82", null, "L8222", "RBU");
		Ui ui = new Ui("WI82", null);
		ui.event("event", "loadapp", "value", "ZZ_WO_INSP", "uniqueid", "8212");
		// Routing stops at the first unfilled result, 壓力82.
		assertTrue(ui.fire("ROUTEWF", null).contains("message: 檢查項目「壓力82」尚未填寫檢查結果！"));
		ui.fire("INIT_ITPMDATA", null);
		// The payload is HTML-escaped JSON with the field result uid and its new value, so 8222
		// becomes 異常.
		ui.event("event", "CHANGE_ITPMDATA", "value", "{&quot;uid&quot;:8222,&quot;data&quot;:&quot;異常&quot;}");
		// SET_RESULT_OK fills the still-empty 8221 with 正常 and leaves 8222 as 異常.
		ui.fire("SET_RESULT_OK", null);
		ui.fire("SAVE", null);
		assertEquals("正常", WebApp.value("select ZZ_RESULT from INSPFIELDRESULT where INSPFIELDRESULTID=8221"));
		assertEquals("異常", WebApp.value("select ZZ_RESULT from INSPFIELDRESULT where INSPFIELDRESULTID=8222"));
		// An abnormal result needs a handling in ZZ_ERRORHANDLE before routing.
		assertTrue(ui.fire("ROUTEWF", null).contains("message: 異常項目「溫度82」尚未填寫異常處理方式！"));

		ui.event("event", "opendialog", "value", "CREATE_SR_DLG", "targetid", "CREATE_SR");
		ui.fire("SAVE_NEW_SR", "CREATE_SR");
		// The request points to field result 8221 and its location L8221.
		assertEquals(1L, WebApp.value("select count(*) from SR where ORIGRECORDID='W8212' and ZZ_REF_OBJ_ID=8221 and LOCATION='L8221'"));
		// Once 8222 has a handling and the record is reloaded, ROUTEWF starts exactly one workflow
		// instance.
		WebApp.sql("update INSPFIELDRESULT set ZZ_ERRORHANDLE='委託維修' where INSPFIELDRESULTID=8222");
		ui.event("event", "loadapp", "value", "ZZ_WO_INSP", "uniqueid", "8212");
		ui.fire("ROUTEWF", null);
		assertEquals(1L, WebApp.value("select count(*) from WFINSTANCE where OWNERTABLE='WORKORDER' and OWNERID=8212"));
	}

	@Test
	void reportsAreRefusedWhileAssignedOrWithoutInspectorAndOtherwiseOpened() throws Exception {
		Ui ui = new Ui("WI82", null);
		ui.event("event", "loadapp", "value", "ZZ_WO_INSP", "uniqueid", "8211");
		// The export URL carries template type A and the work order number. OPEN_ITPM_REPORT
		// returns a RUNAREPORT event whose report number differs between 8211 and 8212.
		assertTrue(ui.fire("ZZ_EXP_DOC_A", null).contains("url: /maximo/ExportITPMDoc.do?tempType=A&wonum=W8211\n"));
		assertTrue(ui.fire("OPEN_ITPM_REPORT", null).contains("event: RUNAREPORT ZZ_WO_INSP 1329"));
		WebApp.sql("update WORKORDER set WOL1=null where WORKORDERID=8212");
		ui.event("event", "loadapp", "value", "ZZ_WO_INSP", "uniqueid", "8212");
		// An empty WOL1 blocks the export with the inspector message.
		assertTrue(ui.fire("ZZ_EXP_DOC_B", null).contains("message: 「檢查員」為空白，無法產出報表！"));
		assertTrue(ui.fire("OPEN_ITPM_REPORT", null).contains("event: RUNAREPORT ZZ_WO_INSP 1330"));
		// WASSIGN status blocks the export, and the status is restored to INPRG afterwards.
		WebApp.sql("update WORKORDER set WOL1='INSP82', STATUS='WASSIGN' where WORKORDERID=8212");
		ui.event("event", "loadapp", "value", "ZZ_WO_INSP", "uniqueid", "8212");
		assertTrue(ui.fire("ZZ_EXP_DOC_A", null).contains("message: 檢查單狀態為「派工中」，無法產出報表！"));
		WebApp.sql("update WORKORDER set STATUS='INPRG' where WORKORDERID=8212");
	}

	@Test
	void theCmlSheetOfAWorkOrderListsItsChildOrdersPoints() throws Exception {
		// Child order W8231 references W8211, and its sequence-1 result holds the point CML-82.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, REFERENCEOBJECTID) values (?,?,?)", 8231, "W8231", "W8211");
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID, LOCATION, ZZ_WO_SEQ) values (?,?,?,?,?)", 8232, "IR8231", "W8231", "L82", 1);
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, INSPFORMNUM, ZZ_CMLNUM, ZZ_DESCRIPTION) values (?,?,?,?,?)", 8233, "IR8231", "F82", "CML-82", "彎頭82");
		Ui ui = new Ui("WI82", null);
		ui.event("event", "loadapp", "value", "ZZ_WO_CML", "uniqueid", "8211");
		String shown = ui.fire("EXWOCML", null);
		// Cuts after "url: /maximo", which is 12 characters, and keeps the rest of the line.
		String url = shown.substring(shown.indexOf("url: /maximo") + 12).split("\n")[0];

		// Downloads with the session cookie. Row 1 holds the only point, with its CML number in
		// column 2, and row 2 does not exist.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(WebApp.get(url, ui.cookie()))).getSheetAt(0);
		assertEquals("CML-82", sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals(null, sheet.getRow(2));
	}
}
