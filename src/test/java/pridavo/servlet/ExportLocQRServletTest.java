package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import common.util.StringUtil;
import pridavo.WebApp;

class ExportLocQRServletTest {

	@Test
	void labelsEveryMatchingLocation() throws Exception {
		for (int i = 1; i <= 4; i++)
			WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION) values (?,?,?)", 7800 + i, "QR-" + i, "Pump " + i);
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION) values (?,?,?)", 7809, "OTHER-9", "Other");
		String searchStr = StringUtil.encode(StringUtil.string2Unicode("location like 'QR-%'"));

		PdfReader pdf = new PdfReader(WebApp.get("/ExportLocQR.do?searchStr=" + searchStr));
		String text = PdfTextExtractor.getTextFromPage(pdf, 1);

		for (int i = 1; i <= 4; i++)
			assertTrue(text.contains("QR-" + i) && text.contains("Pump " + i), text);
		assertFalse(text.contains("OTHER-9"), text);
	}
}
