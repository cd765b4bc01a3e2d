/*
 * Attaches a library document to a MOC request. A folder type is seeded for app MOCRQ and its row
 * picked in zz_appfolders. The library dialog is then opened from attach_plan, the document ticked
 * and execute fired. The stored DOCLINKS row carries the document, the picked folder type, the app
 * and the document's url.
 */
package pridavo.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustAddFromLibraryBeanTest {

	@Test
	void theTickedLibraryDocumentsAreAttachedInThePickedFolder() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 6150, "MOC6150");
		WebApp.sql("insert into APPDOCTYPE (APPDOCTYPEID, APP, DOCTYPE) values (?,?,?)", 6151, "MOCRQ", "6其他");
		WebApp.sql("insert into DOCINFO (DOCINFOID, DOCUMENT, DESCRIPTION, URLNAME) values (?,?,?,?)", 6152, "LIB-61", "程序書", "lib/p61.pdf");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "6150");
		String shown = ui.fire("refreshTable", "zz_appfolders");
		// The text after "rows zz_appfolders:" up to the line end lists row ids separated by
		// spaces in shown order. The index of 6151 there is the row number to select, so " 6149
		// 6151" would give row 1.
		List<String> folders = Arrays.asList(shown.substring(shown.indexOf("rows zz_appfolders:") + 19).split("\n")[0].trim().split(" "));
		ui.event("event", "refreshTable", "targetid", "zz_appfolders", "row", String.valueOf(folders.indexOf("6151")));
		ui.event("event", "opendialog", "value", "addfromlibrary", "targetid", "addfromlibrary", "control", "attach_plan");
		ui.tick("addfromlibrary", 6152);

		ui.fire("execute", "addfromlibrary");
		assertEquals("LIB-61 6其他 MOCRQ lib/p61.pdf",
				WebApp.value("select DOCUMENT || ' ' || DOCTYPE || ' ' || APP || ' ' || URLNAME from DOCLINKS where OWNERTABLE='SR' and OWNERID=6150 and DOCINFOID=6152"));
	}
}
