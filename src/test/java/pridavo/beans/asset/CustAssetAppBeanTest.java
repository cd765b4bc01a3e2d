/*
 * Tests the asset app's batch command and its export. The batch command first asks a question.
 * Answering no changes nothing. Answering yes copies the subunits defined for an asset's
 * classification into F_AMSUBUNIT and sets the asset's FAILURECODE. The export then answers a url
 * whose sheet lists the asset.
 */
package pridavo.beans.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustAssetAppBeanTest {

	@Test
	void assetsWithoutSubUnitsTakeTheirClassificationsAndTheTopClassAsFailureCode() throws Exception {
		// TOP78 is the parent of SUB78. The asset uses SUB78, yet the expected failure code is
		// PUMPS78, the classification of the top class, not PUMP78.
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID, PARENT) values (?,?,?,?)", 7801, "TOP78", "PUMPS78", null);
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID, PARENT) values (?,?,?,?)", 7802, "SUB78", "PUMP78", "TOP78");
		WebApp.sql("insert into F_BD_SUBUNIT (F_BD_SUBUNITID, CLASSSTRUCTUREID, SUBUNIT, DESCRIPTION) values (?,?,?,?)", 7803, "SUB78", "MOTOR", "馬達");
		WebApp.sql("insert into ASSET (ASSETUID, ASSETNUM, CLASSSTRUCTUREID, DESCRIPTION) values (?,?,?,?)", 7804, "A78", "SUB78", "泵78");
		Ui ui = new Ui("SYSADMIN", "PLUSGASSET");

		assertTrue(ui.fire("ZZ_BATCH78", null).contains("是否要開始執行批次帶入七八階？"));
		ui.event("event", "answer", "value", "no");
		// After the answer no, no subunit rows exist for the asset.
		assertEquals(0L, WebApp.value("select count(*) from F_AMSUBUNIT where ASSETNUM='A78'"));
		ui.fire("ZZ_BATCH78", null);
		ui.event("event", "answer", "value", "yes");
		assertEquals("馬達", WebApp.value("select DESCRIPTION from F_AMSUBUNIT where ASSETNUM='A78' and SUBUNIT='MOTOR'"));
		assertEquals("PUMPS78", WebApp.value("select FAILURECODE from ASSET where ASSETNUM='A78'"));

		// EXPASSET answers a "url: " line. The part from "/webclient" onward is fetched through
		// WebApp.get and decoded as UTF-8 to find the asset's table cells.
		String url = ui.fire("EXPASSET", null);
		url = url.substring(url.indexOf("url: ") + 5).split("\n")[0];
		String sheet = new String(WebApp.get(url.substring(url.indexOf("/webclient"))), StandardCharsets.UTF_8);
		assertTrue(sheet.contains("<td>A78</td><td>泵78</td>"), sheet);
	}
}
