/*
 * Opening the add-attachment dialog from the attach_plan control on the MOC request made by
 * WebApp.mocRequest presets the new link's owner to that request and its DOCTYPE to the button's
 * first folder.
 */
package pridavo.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustAddDocLinksBeanTest {

	@Test
	void theNewAttachmentTakesTheFirstFolderOfTheButton() throws Exception {
		Ui ui = WebApp.mocRequest(6160);

		String shown = ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");
		assertTrue(shown.contains("OWNERID=6160 DOCTYPE=1規劃草案"), shown);
	}
}
