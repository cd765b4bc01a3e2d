/*
 * Draws a note on one of a location's ZZ_IMGLIB images through IMAGE_EDITOR in PLUSGLOC and checks
 * that the save stores it in ZZ_IMGLIB_SVG under the chosen image.
 */
package pridavo.beans.zz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzMxImageEditorDataBeanTest {

	@Test
	void aNoteDrawnOnTheChosenImageIsKeptWithIt() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 7201, "G72");
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, REFOBJECT, REFOBJECTID, IMAGENAME) values (?,?,?,?)", 7202, "LOCATIONS", 7201, "a.png");
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, REFOBJECT, REFOBJECTID, IMAGENAME) values (?,?,?,?)", 7203, "LOCATIONS", 7201, "b.png");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGLOC", "uniqueid", "7201");

		// Chooses image 7203, b.png, rather than 7202, so the note must land on that id in both
		// ZZ_IMGLIBID and IMGLIBID.
		ui.event("event", "CHANGE_IMGLIB", "targetid", "IMAGE_EDITOR", "value", "7203");
		// The note is URL-encoded JSON with each % then written as the entity &#037;, and the
		// stored row shows that DATA, TAG_TYPE and CREATEBY come back out of both layers.
		String note = URLEncoder.encode("{\"DATA\":\"<svg/>\",\"TAG_TYPE\":\"arrow\",\"CREATEBY\":\"P72\",\"CREATEDATE\":\"2026-12-01 10:00\"}", "UTF-8").replace("%", "&#037;");
		ui.event("event", "ADD_IMGLIB_SVG", "targetid", "IMAGE_EDITOR", "value", note);
		ui.fire("SAVE", null);
		assertEquals("<svg/>", WebApp.value("select cast(DATA as varchar(100)) from ZZ_IMGLIB_SVG where ZZ_IMGLIBID=7203 and IMGLIBID=7203 and TAG_TYPE='arrow' and CREATEBY='P72'"));
	}
}
