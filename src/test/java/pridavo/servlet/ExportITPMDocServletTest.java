/*
 * Checks the servlet that fills a Word inspection document for an inspection work order, and the
 * messages it returns for bad requests. The first test seeds linked rows: a department, a job
 * plan, an inspection type naming a template, a finished work order, its inspection result with
 * one field result and matching question, and a workflow transaction. It then reads the returned
 * .docx as plain text and looks for the values those rows should place in it. The second test
 * sends requests that are missing a parameter, name no work order, or have no template, and reads
 * the UTF-8 message in each answer.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import pridavo.WebApp;

class ExportITPMDocServletTest {

	@Test
	void theInspectionDocumentIsFilledFromTheWorkOrderItsResultsAndSigners() throws Exception {
		WebApp.user("SG80", "D80");
		WebApp.sql("insert into F_DEPT (F_DEPTID, DEPTID, DESCRIPTION) values (?,?,?)", 8001, "D80", "儀電80");
		WebApp.sql("insert into JOBPLAN (JOBPLANID, JPNUM) values (?,?)", 8002, "JP80");
		WebApp.sql("insert into ZZ_ITPM_TYPE (ZZ_ITPM_TYPEID, NAME, JPNUM, IS_MULTI, TEMPLATE_A) values (?,?,?,?,?)", 8003, "型80", "JP80", 0, "ITPM_A.docx");
		// F_DEPT, JPNUM and WOL1 point at the rows seeded above. The expected text shows ACTFINISH
		// as a year of 115, which is the timestamp's year minus 1911, followed by its month and
		// day.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, F_WORKTYPE, JPNUM, F_DEPT, LOCATION, WOL1, ACTFINISH) values (?,?,?,?,?,?,?,?)", 8004, "W8004", "PM_I",
				"JP80", "D80", "L80", "SG80", java.sql.Timestamp.valueOf("2026-03-04 10:00:00"));
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", 8005, "IR8004", "W8004");
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, INSPFORMNUM, SEQUENCE, ZZ_RESULT, ZZ_TRACE_NO) values (?,?,?,?,?,?)", 8006, "IR8004", "F80", 1, "異常", "T-80");
		// The question's template entry pairs OK1 with ZZ_RESULT and 正常, but the field result
		// holds 異常. The expected text therefore has the empty box ☐ and the field result's trace
		// number T-80.
		WebApp.sql("insert into INSPQUESTION (INSPQUESTIONID, INSPFORMNUM, SEQUENCE, ZZ_TEMPLATE_A) values (?,?,?,?)", 8007, "F80", 1, "OK1=ZZ_RESULT:正常");
		WebApp.sql("insert into WFTRANSACTION (TRANSID, OWNERTABLE, OWNERID, PERSONID, TRANSDATE) values (?,?,?,?,?)", 8008, "WORKORDER", 8004, "SG80",
				java.sql.Timestamp.valueOf("2026-03-01 00:00:00"));

		// The type's JPNUM matches the work order's job plan, and tempType=A goes with the
		// TEMPLATE_A column that holds ITPM_A.docx.
		XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(WebApp.get("/ExportITPMDoc.do?wonum=W8004&tempType=A")));
		String text = new XWPFWordExtractor(doc).getText();
		// Spaces are stripped from both the text and each expected part, so how the template
		// splits words into runs cannot fail the match. For example, "115 年 3 月 4 日" is compared
		// as "115年3月4日".
		for (String part : new String[] { "D80儀電80", "L80", "115 年 3 月 4 日", "☐", "SG80 / 人員SG80", "T-80" })
			assertTrue(text.replace(" ", "").contains(part.replace(" ", "")), part + " in " + text);
		// The words supervisor and wol1 must not remain anywhere in the filled text.
		assertTrue(!text.contains("supervisor") && !text.contains("wol1"), text);
		// The filled document must hold exactly one picture.
		assertEquals(1, doc.getAllPictures().size());
	}

	@Test
	void aMissingParameterWorkOrderOrTemplateIsSaid() throws Exception {
		// Each of these error cases still returns a body, which the test decodes as UTF-8 before
		// looking for the message.
		assertTrue(new String(WebApp.get("/ExportITPMDoc.do?tempType=A"), StandardCharsets.UTF_8).contains("必要參數(wonum) 不可為空"));
		assertTrue(new String(WebApp.get("/ExportITPMDoc.do?wonum=W8004"), StandardCharsets.UTF_8).contains("必要參數(tempType) 不可為空"));
		assertTrue(new String(WebApp.get("/ExportITPMDoc.do?wonum=NONE80&tempType=A"), StandardCharsets.UTF_8).contains("查無此筆檢查工單(工單號：NONE80)"));
		// This work order's job plan JP81 has no ZZ_ITPM_TYPE row, so template B cannot be found
		// for it.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, F_WORKTYPE, JPNUM) values (?,?,?,?)", 8011, "W8011", "PM_I", "JP81");
		assertTrue(new String(WebApp.get("/ExportITPMDoc.do?wonum=W8011&tempType=B"), StandardCharsets.UTF_8).contains("找不到對應工作計畫(JP81) 的套表範本B"));
	}
}
