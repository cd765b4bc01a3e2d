/*
 * Drives the accident investigation app through the Ui harness and checks the stored rows with
 * WebApp queries. Three scenarios are covered. A new accident starts at version 1 in the accident
 * table and in two child tables. A confirmed version-up copies the latest version's child rows to
 * the next version. A new root cause takes the lowest serial not yet used by the accident.
 */
package pridavo.beans.accident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class AccidentInvestAppBeanTest {

	/**
	 * Finds the first line of the rendered screen text of the form "  ATTR=value" and answers the
	 * value up to the line end, or null when the attribute is not shown. For "\n  ACCINUM=AC1\n"
	 * and attr "ACCINUM", at points at the two spaces, and skipping attr.length() + 3 characters
	 * (two spaces, the name and '=') leaves "AC1".
	 */
	private static String value(String shown, String attr) {
		int at = shown.indexOf("  " + attr + "=");
		return at < 0 ? null : shown.substring(at + attr.length() + 3).split("\n")[0];
	}

	@Test
	void aNewAccidentStartsItsFirstVersion() throws Exception {
		WebApp.user("AC85U", "D85");
		Ui ui = new Ui("AC85U", "ZZ_ACCIDENT");

		// The INSERT response already shows the new record's fields, so the accident number is
		// read here to find its rows once they are saved.
		String shown = ui.fire("INSERT", null);
		String accinum = value(shown, "ACCINUM");
		// The creating department comes from the department given to the user by WebApp.user.
		assertEquals("D85", value(shown, "CREATEDEPT"));
		ui.fire("SAVE", null);

		// After the first save, the accident and both child tables are expected to hold version 1.
		assertEquals(1, WebApp.value("select CURRENT_VERSION from ZZ_ACCIDENT where ACCINUM=?", accinum));
		assertEquals(1, WebApp.value("select VERSION from ZZ_ACCI_ANALYSIS where ACCINUM=?", accinum));
		assertEquals(1, WebApp.value("select VERSION from ZZ_ACCI_PD_BI where ACCINUM=?", accinum));
	}

	@Test
	void versionUpCopiesTheLatestRowsWhenTheUserAgrees() throws Exception {
		// The accident is at version 2. Evidence and overview rows exist at version 2, and an
		// older evidence row exists at version 1, so the copy can be told apart from a copy of
		// every row.
		WebApp.sql("insert into ZZ_ACCIDENT (ZZ_ACCIDENTID, ACCINUM, VERSION, CURRENT_VERSION) values (?,?,?,?)", 8501, "AC85", 2, 2);
		WebApp.sql("insert into ZZ_ACCI_EVIDENCE (ZZ_ACCI_EVIDENCEID, ACCINUM, VERSION, DESCRIPTION) values (?,?,?,?)", 8502, "AC85", 2, "照片");
		WebApp.sql("insert into ZZ_ACCI_VICOVERVIEW (ZZ_ACCI_VICOVERVIEWID, ACCINUM, VERSION, DESCRIPTION) values (?,?,?,?)", 8503, "AC85", 2, "概述");
		WebApp.sql("insert into ZZ_ACCI_EVIDENCE (ZZ_ACCI_EVIDENCEID, ACCINUM, VERSION, DESCRIPTION) values (?,?,?,?)", 8504, "AC85", 1, "舊版");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_ACCIDENT", "uniqueid", "8501");

		// VERSION_UP first asks for confirmation. Answering no leaves the record at version 2.
		assertTrue(ui.fire("VERSION_UP", null).contains("question: 確定要「進版」嗎？\n(進版後，舊版本將鎖定)"));
		assertTrue(ui.event("event", "answer", "value", "no").contains("  VERSION=2"));
		ui.fire("VERSION_UP", null);
		// Answering yes raises the version from 2 to 3 and reports the new number.
		assertTrue(ui.event("event", "answer", "value", "yes").contains("warning: 進版完成！已進版至「3」版本"));

		assertEquals(3, WebApp.value("select VERSION from ZZ_ACCIDENT where ZZ_ACCIDENTID=8501"));
		assertEquals("照片", WebApp.value("select DESCRIPTION from ZZ_ACCI_EVIDENCE where ACCINUM='AC85' and VERSION=3"));
		assertEquals("概述", WebApp.value("select DESCRIPTION from ZZ_ACCI_VICOVERVIEW where ACCINUM='AC85' and VERSION=3"));
		// Three evidence rows in all: the version 1 and version 2 rows plus one copy at version 3.
		// The version 1 row is not copied.
		assertEquals(3L, WebApp.value("select count(*) from ZZ_ACCI_EVIDENCE where ACCINUM='AC85'"));
	}

	@Test
	void aNewRootCauseTakesTheFirstFreeSerial() throws Exception {
		WebApp.sql("insert into ZZ_ACCIDENT (ZZ_ACCIDENTID, ACCINUM, VERSION) values (?,?,?)", 8511, "AC851", 1);
		// Serials 1, 2 and 4 leave 3 free. Row ids are 8511 + serial so they do not clash with the
		// accident's id.
		for (int serial : new int[] { 1, 2, 4 })
			WebApp.sql("insert into ZZ_ACCI_ROOT_CAUSE (ZZ_ACCI_ROOT_CAUSEID, ACCINUM, VERSION, SERIAL) values (?,?,?,?)", 8511 + serial, "AC851", 1, serial);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_ACCIDENT", "uniqueid", "8511");

		ui.fire("addrow", "ROOT_CAUSE_TABLE");
		// The first row is saved before the second is added. With 1 to 4 then taken, the second
		// new row is expected to get 5.
		ui.fire("SAVE", null);
		ui.fire("addrow", "ROOT_CAUSE_TABLE");
		ui.fire("SAVE", null);

		assertEquals(1L, WebApp.value("select count(*) from ZZ_ACCI_ROOT_CAUSE where ACCINUM='AC851' and SERIAL=3"));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_ACCI_ROOT_CAUSE where ACCINUM='AC851' and SERIAL=5"));
	}
}
