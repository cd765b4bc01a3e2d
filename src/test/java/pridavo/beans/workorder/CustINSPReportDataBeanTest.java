/*
 * Covers two PLUSGWO actions on a work order. The first copies its MULTIASSETLOCCI equipment into
 * F_INSPREPORT lines and then raises an SR for each line flagged abnormal. The second opens the
 * trend page of an inspection field result, and that page must call DataCollection.do with the
 * same site, asset and sequence it was opened with.
 */
package pridavo.beans.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** A work order's equipment inspection report lines, and the NDT trend of its inspection results. */
class CustINSPReportDataBeanTest {

	@Test
	void theWorkOrdersEquipmentBecomesReportLinesAndAbnormalLinesServiceRequests() throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS) values (?,?,?)", 8101, "W8101", "INPRG");
		// Both rows point at the work order through RECORDKEY, so the copy yields one report line
		// per row, each carrying site M70.
		WebApp.sql("insert into MULTIASSETLOCCI (MULTIID, RECORDKEY, ASSETNUM, LOCATION, SITEID) values (?,?,?,?,?)", 8102, "W8101", "A8101", "L8101", "M70");
		WebApp.sql("insert into MULTIASSETLOCCI (MULTIID, RECORDKEY, ASSETNUM, LOCATION, SITEID) values (?,?,?,?,?)", 8103, "W8101", "A8102", "L8102", "M70");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "8101");

		ui.fire("copytoInspreport", "INSPREPORT_TABLE");
		assertEquals(2L, WebApp.value("select count(*) from F_INSPREPORT where WONUM='W8101' and SITEID='M70'"));
		// The flag and remark are set in the table directly, then the app is reloaded so the bean
		// reads the changed lines before checkAbn runs.
		WebApp.sql("update F_INSPREPORT set ABNOFLAG='1', REMARK='漏油81' where ASSETNUM='A8102'");
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "8101");
		ui.fire("checkAbn", "INSPREPORT_TABLE");
		// The SR takes its description from the line's REMARK and its asset and location from the
		// line, and its ticket id is written back into SRNUM; the unflagged line keeps SRNUM null.
		Object ticket = WebApp.value("select TICKETID from SR where ASSETNUM='A8102' and LOCATION='L8102' and DESCRIPTION='漏油81'");
		assertEquals(ticket, WebApp.value("select SRNUM from F_INSPREPORT where ASSETNUM='A8102'"));
		assertEquals(null, WebApp.value("select SRNUM from F_INSPREPORT where ASSETNUM='A8101'"));
	}

	@Test
	void aResultsTrendOpensOnThePageThatReadsItsMeasurements() throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS) values (?,?,?)", 8111, "W8111", "INPRG");
		// The inspection result links to the work order by REFERENCEOBJECTID holding the WONUM,
		// and the field result links to it by RESULTNUM; ZZ_CMLNUM 7 becomes the sequenceid
		// parameter.
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", 8112, "IR8111", "W8111");
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, SITEID, ASSETNUM, ZZ_CMLNUM) values (?,?,?,?,?)", 8113, "IR8111", "M70", "A8111", "7");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "8111");

		String shown = ui.event("event", "showAssetNDTTrend", "targetid", "INSPFIELDRESULT_TABLE", "row", "0");
		assertTrue(shown.contains("url: http://localhost:8080/maximo/webclient/utility/AssetNDTTrend.jsp?siteid=M70&assetnum=A8111&sequenceid=7\n"), shown);
		// The page is fetched with those parameters to check that it passes them on to
		// getTrendData, with sequenceid renamed sequence.
		String page = new String(WebApp.get("/webclient/utility/AssetNDTTrend.jsp?siteid=M70&assetnum=A8111&sequenceid=7"), StandardCharsets.UTF_8);
		assertTrue(page.contains("/DataCollection.do?method=getTrendData&siteid=M70&assetnum=A8111&sequence=7'"), page);
	}
}
