/*
 * Drives one IMPVFOLLOW PSSR with a single review record. It saves a note through
 * COLLABORATIVE_DLG, marks and unmarks the record in MARK_TABLE, and checks that
 * REVIEW_RECORD_TABLE reports inlisttab=true.
 */
package pridavo.beans.pssr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** The PSSR's data sources: notes, the improvement marks and the review records' table. */
class PssrCollaborativeBeanTest {

	@Test
	void aNoteIsSavedOnTheReviewMarksToggleAndTheRecordsTableIsInTheListTab() throws Exception {
		WebApp.sql("insert into ZZ_PSSR (ZZ_PSSRID, PSSR_NO, STATUS) values (?,?,?)", 8601, "PS8601", "IMPVFOLLOW");
		WebApp.sql("insert into ZZ_PSSR_REVIEW_RECORD (ZZ_PSSR_REVIEW_RECORDID, PSSR_NO, IMPROVE_TYPE) values (?,?,?)", 8602, "PS8601", 1);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8601");

		ui.event("event", "opendialog", "value", "COLLABORATIVE_DLG", "targetid", "COLLABORATIVE");
		ui.set("COLLABORATIVE", "DESCRIPTION", "會簽意見");
		ui.fire("execute", "COLLABORATIVE");
		// Saving the note fills CREATEBY with the user and sets CREATEDATE.
		assertEquals("SYSADMIN", WebApp.value("select CREATEBY from ZZ_PSSR_COLLABORATIVE where PSSR_NO='PS8601' and DESCRIPTION='會簽意見' and CREATEDATE is not null"));

		ui.event("event", "opendialog", "value", "MARK_DLG", "targetid", "MARK_TABLE");
		// MARK on the same row toggles: the first call sets MARK_PERSON to the user and the second
		// clears it.
		assertTrue(ui.event("event", "MARK", "targetid", "MARK_TABLE", "row", "0").contains(" MARK_PERSON=SYSADMIN"));
		assertTrue(!ui.event("event", "MARK", "targetid", "MARK_TABLE", "row", "0").contains(" MARK_PERSON="));

		assertTrue(ui.fire("refreshTable", "REVIEW_RECORD_TABLE").contains("inlisttab=true"));
	}
}
