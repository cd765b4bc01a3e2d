package pridavo.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustAddDocLinksBeanTest {

	@Test
	void theNewAttachmentTakesTheFirstFolderOfTheButton() throws Exception {
		WebApp.sql("merge into DOCTYPES key (DOCTYPESID) values (6100, '0一般', null), (6101, '1規劃草案', 'target/DOCLINKS/plan61'), (6102, '1可行性評估會議', null)");
		WebApp.sql("merge into GROUPUSER key (GROUPUSERID) values (6103, 'DOC61', 'SYSADMIN')");
		WebApp.sql("merge into APPLICATIONAUTH key (APPLICATIONAUTHID) values (6104, 'DOC61', 'MOCRQ', 'ADD')");
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 6160, "MOC6160");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "6160");

		String shown = ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");
		assertTrue(shown.contains("OWNERID=6160 DOCTYPE=1規劃草案"), shown);
	}
}
