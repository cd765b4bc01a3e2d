/*
 * Checks the PLUSGPM app. A save is refused while ZZ_CLASS does not fit the job plan and ROUTE,
 * the EXPPM action opens an export page listing PM records, and a bound component shows the loaded
 * record's description.
 */
package pridavo.beans.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustPMAppBeanTest {

	@Test
	void saveAsksForTheInspectionStructureThatTheJobPlanNeeds() throws Exception {
		WebApp.sql("insert into PM (PMID, PMNUM, DESCRIPTION, JPNUM) values (?,?,?,?)", 8101, "PM81", "月保養", "JP1");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGPM", "uniqueid", "8101");

		// The PM has JPNUM but no ZZ_CLASS, so the save is refused.
		assertTrue(ui.fire("SAVE", null).contains("message: 有「工作計劃」時，須搭配「INSP結構」設定。"));
		ui.set(null, "ZZ_CLASS", "CASE1");
		// CASE1 and CASE3 both require ROUTE, the equipment group; CASE2 requires it to be blank.
		assertTrue(ui.fire("SAVE", null).contains("message: 「INSP結構」為CASE1時，必須設定設備群組！"));
		ui.set(null, "ZZ_CLASS", "CASE3");
		assertTrue(ui.fire("SAVE", null).contains("message: 「INSP結構」為CASE3時，必須設定設備群組！"));
		ui.set(null, "ROUTE", "R1");
		ui.set(null, "ZZ_CLASS", "CASE2");
		assertTrue(ui.fire("SAVE", null).contains("message: 「INSP結構」為CASE2時，必須為單一設備，設備群組須為空白！"));
		// The refused saves left ZZ_CLASS unwritten.
		assertEquals(null, WebApp.value("select ZZ_CLASS from PM where PMID=8101"));

		ui.set(null, "ZZ_CLASS", "CASE1");
		assertFalse(ui.fire("SAVE", null).contains("message:"));
		assertEquals("CASE1", WebApp.value("select ZZ_CLASS from PM where PMID=8101"));
	}

	@Test
	void exportOpensThePageListingTheRecords() throws Exception {
		WebApp.sql("insert into PM (PMID, PMNUM, DESCRIPTION) values (?,?,?)", 8102, "PM82", "季保養 <A>");
		Ui ui = new Ui("SYSADMIN", "PLUSGPM");

		String shown = ui.fire("EXPPM", null);

		// The URL is the text after "url: " up to the end of that line.
		String url = shown.substring(shown.indexOf("url: ") + 5).split("\n")[0].trim();
		assertTrue(url.startsWith("http://localhost/maximo/webclient/utility/ExpPMTmp.jsp?searchStr="), url);
		// Only the path from /webclient onward is fetched, without the host and its leading path.
		String sheet = new String(WebApp.get(url.substring(url.indexOf("/webclient"))), StandardCharsets.UTF_8);
		// The description's angle brackets are HTML-escaped inside the table cell.
		assertTrue(sheet.contains("<td>PM82</td><td>季保養 &lt;A&gt;</td>"), sheet);
	}

	@Test
	void boundComponentShowsItsAttributeOfTheRecord() throws Exception {
		WebApp.sql("insert into PM (PMID, PMNUM, DESCRIPTION) values (?,?,?)", 8103, "PM83", "年度大修");
		Ui ui = new Ui("SYSADMIN", null);

		String shown = ui.event("event", "loadapp", "value", "PLUSGPM", "uniqueid", "8103");

		assertTrue(shown.contains("component pm_description_text=年度大修"), shown);
	}
}
