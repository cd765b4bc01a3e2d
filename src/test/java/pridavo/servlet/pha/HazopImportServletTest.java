/*
 * Checks that /HazopImportServlet.do, given the name of an Excel mapping and a list of rows,
 * inserts each good row into INSPFIELDRESULT and reports the others without failing the whole
 * call.
 */
package pridavo.servlet.pha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class HazopImportServletTest {

	@Test
	void importsTheRowsAndTellsTheBadOnes() throws Exception {
		JSONObject answer = JSONObject.parse(WebApp.post("/HazopImportServlet.do", "{\"mboExcelName\":\"WOCmlMboExcel\",\"dataList\":["
				+ "{\"INSPFORMNUM\":\"F95\",\"ZZ_CMLNUM\":\"C1\",\"ZZ_DES_THI\":12.5},{\"INSPFORMNUM\":\"F95\",\"ZZ_CMLNUM\":\"C2\",\"ZZ_DES_THI\":\"abc\"},"
				+ "{\"INSPFORMNUM\":\"F95\",\"ZZ_CMLNUM\":\"C3\"}]}"));

		assertEquals(Boolean.TRUE, answer.get("success"));
		assertEquals(12.5, ((java.math.BigDecimal) WebApp.value("select ZZ_DES_THI from INSPFIELDRESULT where INSPFORMNUM='F95' and ZZ_CMLNUM='C1'")).doubleValue());
		assertEquals(1L, WebApp.value("select count(*) from INSPFIELDRESULT where INSPFORMNUM='F95' and ZZ_CMLNUM='C3'"));
		// C2's ZZ_DES_THI of abc is not a number, so only that row is skipped; C3, which lacks the
		// field, still goes in.
		assertEquals(0L, WebApp.value("select count(*) from INSPFIELDRESULT where INSPFORMNUM='F95' and ZZ_CMLNUM='C2'"));
		// Errors are keyed by the zero-based index, 1 here, while the message text counts from
		// one.
		assertTrue(((String) ((JSONObject) answer.get("errorLineObj")).get("1")).startsWith("第2筆："), answer.toString());
	}
}
