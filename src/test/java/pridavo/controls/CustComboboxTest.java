/*
 * Checks the document-type combobox of the adddoclinks dialog opened from a MOC request's
 * attach_plan button. It offers a blank option and the folders of that button, not 0一般. The chosen
 * value becomes the new link's DOCTYPE.
 */
package pridavo.controls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustComboboxTest {

	@Test
	void offersTheFoldersOfTheButtonAndSetsTheChosenOne() throws Exception {
		Ui ui = WebApp.mocRequest(6175);
		ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");

		String shown = ui.event("event", "refreshTable", "targetid", "adddoclinks", "control", "doctype_cb");
		// Each option line gives the value then the shown text; the blank option shows &nbsp;.
		assertTrue(shown.contains("option blank_ &nbsp;\noption 1規劃草案 1規劃草案\noption 1可行性評估會議 1可行性評估會議\n"), shown);
		assertFalse(shown.contains("option 0一般"));
		ui.event("event", "comboboxcontrolsetvalue", "targetid", "doctype_cb", "value", "1可行性評估會議");
		assertTrue(ui.fire("refreshTable", "adddoclinks").contains("OWNERID=6175 DOCTYPE=1可行性評估會議"));
	}
}
