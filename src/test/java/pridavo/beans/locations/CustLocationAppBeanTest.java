/*
 * Checks the PLUSGLOC screen as SYSADMIN. It asks before creating assets for classified utility
 * and production locations, and caps pipe assets at 200. It also checks the location, basic, QR
 * and PID exports by fetching each returned URL and reading it as HTML, PDF (iText) or a workbook
 * (Apache POI).
 */
package pridavo.beans.locations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import pridavo.Ui;
import pridavo.WebApp;

/** Locations: assets made for them, their exports and drawings. */
class CustLocationAppBeanTest {

	private static String url(String shown) {
		// Returns the trimmed text after the first "url: " up to the end of that line.
		return shown.substring(shown.indexOf("url: ") + 5).split("\n")[0].trim();
	}

	@Test
	void assetsAreMadeForUtilityProductionAndPipeLocationsWithoutOne() throws Exception {
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID) values (?,?,?)", 7901, "C7901", "UT01");
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID) values (?,?,?)", 7902, "C7902", "UT02");
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, TYPE, CLASSSTRUCTUREID, SITEID) values (?,?,?,?,?)", 7903, "U79", "UTILITY", "C7902", "M70");
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, TYPE, CLASSSTRUCTUREID, SITEID) values (?,?,?,?,?)", 7904, "P79", "PRODUCTION", "C7901", "M70");
		// Q79 has no classification.
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, TYPE, SITEID) values (?,?,?,?)", 7905, "Q79", "PRODUCTION", "M70");
		Ui ui = new Ui("SYSADMIN", "PLUSGLOC");

		// The question starts with a count. Answering no creates nothing.
		assertTrue(ui.fire("ZZ_GEN_ASSET", null).contains("question: 共有 "));
		ui.event("event", "answer", "value", "no");
		assertEquals(0L, WebApp.value("select count(*) from ASSET where LOCATION in ('U79', 'P79')"));
		ui.fire("ZZ_GEN_ASSET", null);
		ui.event("event", "answer", "value", "yes");
		// An asset number is the location plus (1). U79's asset copies the location's
		// classification C7902 and takes ASSETTYPE PRODUCTION, although the location type is
		// UTILITY. Q79, which has no classification, gets none.
		assertEquals("C7902", WebApp.value("select CLASSSTRUCTUREID from ASSET where ASSETNUM='U79(1)' and ASSETTYPE='PRODUCTION' and SITEID='M70'"));
		assertEquals(1L, WebApp.value("select count(*) from ASSET where ASSETNUM='P79(1)'"));
		assertEquals(0L, WebApp.value("select count(*) from ASSET where LOCATION='Q79'"));
	}

	@Test
	void pipeAssetsAreMadeUpToTwoHundred() throws Exception {
		// H2's SYSTEM_RANGE yields X from 1 to 201, giving pipe locations 79101 to 79301 named
		// PIPE79-X.
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, TYPE) select 79100 + X, 'PIPE79-' || X, 'PIPE' from SYSTEM_RANGE(1, 201)");
		Ui ui = new Ui("SYSADMIN", "PLUSGLOC");
		assertTrue(ui.fire("ZZ_GEN_ASSET_2", null).contains("message: 為避免產出非必要的「管線」設備(ASSET)，故限制管線部份，最多只能產出200筆ASSET！"));
		// Only 79101 (PIPE79-1) is left, so the pipe count is under the cap.
		WebApp.sql("delete from LOCATIONS where LOCATIONSID > 79101 and LOCATIONSID <= 79301");
		ui.fire("ZZ_GEN_ASSET_2", null);
		ui.event("event", "answer", "value", "yes");
		assertEquals("PIPE79-1", WebApp.value("select LOCATION from ASSET where ASSETNUM='PIPE79-1(1)'"));
	}

	@Test
	void theExportsListTheQueriedLocationsTheirLabelsAndDrawingIndex() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION, TYPE) values (?,?,?,?)", 7911, "E79", "匯出79", "PRODUCTION");
		WebApp.sql("insert into ZZ_LOC_PID (ZZ_LOC_PIDID, PID_FINALNUM, PID_DEPT) values (?,?,?)", 7912, "PID-79", "E79");
		WebApp.sql("insert into ZZ_CPC_DRAWING (ZZ_CPC_DRAWINGID, DIAGRAM_NAME) values (?,?)", 7913, "舊圖79");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGLOC", "uniqueid", "7911");
		// Right after loadapp the drawing table is empty, so the 舊圖79 row is gone.
		assertEquals(0L, WebApp.value("select count(*) from ZZ_CPC_DRAWING"));

		for (String event : new String[] { "EXPLOC", "EXPLOCBASIC" }) {
			String url = url(ui.fire(event, null));
			// Fetches from /webclient onward, and both exports list the location as an HTML table
			// row.
			String sheet = new String(WebApp.get(url.substring(url.indexOf("/webclient"))), StandardCharsets.UTF_8);
			assertTrue(sheet.contains("<td>E79</td><td>匯出79</td><td>PRODUCTION</td>"), sheet);
		}
		// substring(7) drops the length of /maximo before WebApp.url; the PDF's first page must
		// contain E79.
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url(url(ui.fire("EXPQRDOC", null)).substring(7))).openConnection();
		conn.setRequestProperty("Cookie", ui.cookie());
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(conn.getInputStream()), 1).contains("E79"));
		String pid = url(ui.fire("EXPPID", null));
		// The PID sheet puts the final drawing number PID-79 at row 1, column 1 for the location
		// E79.
		assertEquals("PID-79", WorkbookFactory.create(new java.io.ByteArrayInputStream(WebApp.get(pid.substring(7), ui.cookie()))).getSheetAt(0).getRow(1).getCell(1)
				.getStringCellValue());
	}
}
