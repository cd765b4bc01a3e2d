package pridavo.controls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustComboboxTest {

	@Test
	void offersTheFoldersOfTheButtonAndSetsTheChosenOne() throws Exception {
		WebApp.sql("merge into DOCTYPES key (DOCTYPESID) values (6100, '0一般', null), (6101, '1規劃草案', 'target/DOCLINKS/plan61'), (6102, '1可行性評估會議', null)");
		WebApp.sql("merge into GROUPUSER key (GROUPUSERID) values (6103, 'DOC61', 'SYSADMIN')");
		WebApp.sql("merge into APPLICATIONAUTH key (APPLICATIONAUTHID) values (6104, 'DOC61', 'MOCRQ', 'ADD')");
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 6175, "MOC6175");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "6175");
		ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");

		String shown = ui.event("event", "refreshTable", "targetid", "adddoclinks", "control", "doctype_cb");
		assertTrue(shown.contains("option blank_ &nbsp;\noption 1規劃草案 1規劃草案\noption 1可行性評估會議 1可行性評估會議\n"), shown);
		assertFalse(shown.contains("option 0一般"));
		ui.event("event", "comboboxcontrolsetvalue", "targetid", "doctype_cb", "value", "1可行性評估會議");
		assertTrue(ui.fire("refreshTable", "adddoclinks").contains("OWNERID=6175 DOCTYPE=1可行性評估會議"));
	}
}
