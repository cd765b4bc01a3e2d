/*
 * Opening the folder selection dialog from the folder_plan control of a loaded MOC request presets
 * the new attachment's owner to the request and its DOCTYPE to the button's first folder.
 */
package pridavo.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustSelectFolderBeanTest {

	@Test
	void theFolderOfTheNewAttachmentIsTheFirstOfTheButton() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 6170, "MOC6170");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "6170");

		String shown = ui.event("event", "opendialog", "value", "selectfolder", "targetid", "selectfolder", "control", "folder_plan");
		assertTrue(shown.contains("OWNERID=6170 DOCTYPE=1規劃草案"), shown);
	}
}
