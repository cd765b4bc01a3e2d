/*
 * Tests SAVE_DATA on INSPECTION_TABLE. The event value is HTML-escaped JSON with a uidAttr,
 * rowData and updateAttrs. Only the attributes in updateAttrs are written to the row whose uid
 * matches, and malformed JSON gives the save-error warning.
 */
package pridavo.beans.react;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzInspectionTableBeanTest {

	@Test
	void theTablesEditedCellsAreSavedFromItsEscapedJson() throws Exception {
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_RESULT, ZZ_MEMO) values (?,?,?,?)", 8331, "IR8331", "", "舊");
		Ui ui = new Ui("SYSADMIN", "ZZ_INSP_TRACING");
		String json = "{&quot;uidAttr&quot;:&quot;INSPFIELDRESULTID&quot;,&quot;rowData&quot;:[{&quot;INSPFIELDRESULTID&quot;:8331,"
				+ "&quot;ZZ_RESULT&quot;:&quot;&lt;5&#037; &amp; 正常&quot;,&quot;ZZ_MEMO&quot;:&quot;新&quot;}],&quot;updateAttrs&quot;:[&quot;ZZ_RESULT&quot;]}";

		assertTrue(ui.event("event", "SAVE_DATA", "targetid", "INSPECTION_TABLE", "value", json).contains("warning: 儲存成功！"));
		// The stored result is the unescaped text, and ZZ_MEMO keeps 舊 because it is not listed in
		// updateAttrs.
		assertEquals("<5% & 正常", WebApp.value("select ZZ_RESULT from INSPFIELDRESULT where INSPFIELDRESULTID=8331 and ZZ_MEMO='舊'"));
		assertTrue(ui.event("event", "SAVE_DATA", "targetid", "INSPECTION_TABLE", "value", "{").contains("warning: 存檔錯誤...！"));
	}
}
