/*
 * Checks that the location QR label PDF lists the locations of the list query held in the user's
 * UI session. A searchStr sent with the request does not change that list. The test sets a QBE
 * filter in the session and fires the export event. It then requests the PDF with the session
 * cookie and an encoded where clause that would select a different location.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import common.util.StringUtil;
import pridavo.Ui;
import pridavo.WebApp;

class ExportLocQRServletTest {

	@Test
	void labelsEveryLocationOfTheAppsQueryAndNotARequestsOwn() throws Exception {
		for (int i = 1; i <= 4; i++)
			WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION) values (?,?,?)", 7800 + i, "QR-" + i, "Pump " + i);
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION) values (?,?,?)", 7809, "OTHER-9", "Other");
		Ui ui = new Ui("SYSADMIN", "PLUSGLOC");
		// This QBE value limits the session's list to the four QR- locations.
		ui.event("event", "setqbe", "targetid", "results_showlist", "attr", "LOCATION", "value", "QR-");
		ui.fire("EXPQRDOC", null);
		// If the servlet used this clause, the page would list only OTHER-9.
		String searchStr = StringUtil.encode(StringUtil.string2Unicode("location like 'OTHER-%'"));

		String text = PdfTextExtractor.getTextFromPage(new PdfReader(WebApp.get("/ExportLocQR.do?searchStr=" + searchStr, ui.cookie())), 1);

		for (int i = 1; i <= 4; i++)
			assertTrue(text.contains("QR-" + i) && text.contains("Pump " + i), text);
		// OTHER-9 does not match the session's QBE, so its absence shows that the request's
		// searchStr was not applied.
		assertFalse(text.contains("OTHER-9"), text);
	}
}
