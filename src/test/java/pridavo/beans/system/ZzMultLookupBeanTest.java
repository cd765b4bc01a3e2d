/*
 * Exercises the zzmultlookup multi-select lookup that a report input opens when its config names a
 * domain, a source attribute and lookup "zzmultlookup". Ticking rows and executing writes the
 * ticked values, joined by commas in lookup order, into the dialog input. The NAME input is
 * refused with a read-only message. A TABLE domain with no MAXTABLEDOMAIN row, ZZ_PERSON, still
 * lists PERSONID values.
 */
package pridavo.beans.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzMultLookupBeanTest {

	@Test
	void theTickedValuesAreJoinedWithCommasUnlessTheFieldIsReadOnly() throws Exception {
		WebApp.sql("insert into MAXDOMAIN (MAXDOMAINID, DOMAINID, DOMAINTYPE) values (?,?,?)", 6140, "ZZ61", "TABLE");
		// The TABLE domain ZZ61 points at ALNDOMAIN, so its lookup rows are the three values
		// inserted next, in the order OPEN, HOLD, CLOSE that the row indexes below rely on.
		WebApp.sql("insert into MAXTABLEDOMAIN (MAXTABLEDOMAINID, DOMAINID, OBJECTNAME) values (?,?,?)", 6140, "ZZ61", "ALNDOMAIN");
		for (String value : new String[] { "OPEN", "HOLD", "CLOSE" })
			WebApp.sql("insert into ALNDOMAIN (ALNDOMAINID, DOMAINID, VALUE) values (next value for MAXSEQ, 'ZZ61', ?)", value);
		// The shared prefix is used by both inputs, so STATUS and NAME differ only in inputName
		// and label.
		String input = "{\"domainId\":\"ZZ61\",\"sourceAttr\":\"VALUE\",\"lookup\":\"zzmultlookup\",";
		WebApp.sql("insert into ZZ_JSON_EXCEL (ZZ_JSON_EXCELID, EXCEL_ID, NAME, JSONCONFIG) values (?,?,?,?)", 6141, "RPT61", "報表61",
				"{\"fileName\":\"R\",\"inputs\":[" + input + "\"inputName\":\"STATUS\",\"label\":\"狀態\"}," + input + "\"inputName\":\"NAME\",\"label\":\"名稱\"}],"
						+ "\"sql\":\"select 1\",\"columns\":[]}");
		WebApp.sql("insert into MAXDOMAIN (MAXDOMAINID, DOMAINID, DOMAINTYPE) values (?,?,?)", 6142, "ZZ_PERSON", "TABLE");
		WebApp.sql("insert into ZZ_JSON_EXCEL (ZZ_JSON_EXCELID, EXCEL_ID, NAME, JSONCONFIG) values (?,?,?,?)", 6143, "RPT62", "報表62",
				"{\"fileName\":\"R\",\"inputs\":[{\"domainId\":\"ZZ_PERSON\",\"sourceAttr\":\"PERSONID\",\"lookup\":\"zzmultlookup\",\"inputName\":\"LOCATION\",\"label\":\"人員\"}],"
						+ "\"sql\":\"select 1\",\"columns\":[]}");
		Ui ui = new Ui("SYSADMIN", "ZZ_JSONEXCEL");
		ui.event("event", "refreshTable", "targetid", "JSONEXCEL_DIALOG", "value", "RPT61");

		ui.event("event", "lookup", "targetid", "JSONEXCEL_DIALOG", "attr", "STATUS", "control", "param_status");
		// Rows 0 and 2 are OPEN and CLOSE; HOLD at row 1 stays unticked, which gives "OPEN,CLOSE".
		ui.event("event", "toggleselectrow", "targetid", "zzmultlookup", "row", "0");
		ui.event("event", "toggleselectrow", "targetid", "zzmultlookup", "row", "2");
		ui.fire("execute", "zzmultlookup");
		assertTrue(ui.fire("refreshTable", "JSONEXCEL_DIALOG").contains("NAME=報表61 STATUS=OPEN,CLOSE"));

		ui.event("event", "lookup", "targetid", "JSONEXCEL_DIALOG", "attr", "NAME", "control", "param_name");
		// The same lookup on NAME ticks HOLD, but the execute is refused and the field keeps its
		// value.
		ui.event("event", "toggleselectrow", "targetid", "zzmultlookup", "row", "1");
		assertTrue(ui.fire("execute", "zzmultlookup").contains("message: 欄位 NAME 為唯讀"));

		// A fresh Ui starts a new session, so no dialog state from RPT61 carries into the RPT62
		// check.
		ui = new Ui("SYSADMIN", "ZZ_JSONEXCEL");
		ui.event("event", "refreshTable", "targetid", "JSONEXCEL_DIALOG", "value", "RPT62");
		String shown = ui.event("event", "lookup", "targetid", "JSONEXCEL_DIALOG", "attr", "LOCATION");
		assertTrue(shown.contains("PERSONID=SYSADMIN"), shown);
	}
}
