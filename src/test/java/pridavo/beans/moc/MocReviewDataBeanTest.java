/*
 * Checks that filling in the review dialog and firing ADDWFTRANSACTION, then SAVE, completes the
 * user's ACTIVE workflow assignment and stores the entered text as the completion memo.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class MocReviewDataBeanTest {

	@Test
	void theReviewCompletesTheUsersAssignment() throws Exception {
		WebApp.user("MR50", "D50");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, F_MOCNAME) values (?,?,?)", 50010, "MOC501", "更換泵浦");
		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, PROCESSNAME, WFID, ASSIGNID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?,?,?,?)",
				50011, "MOC", 50012, 3, "SR", 50010, "MR50", "ACTIVE");
		Ui ui = new Ui("MR50", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "50010");

		// The dialog opens prefilled, with TEXT_1 taken from F_MOCNAME and TEXT_4 set to agree.
		String shown = ui.event("event", "opendialog", "value", "MOC_REVIEW_DLG", "targetid", "MOC_REVIEW") + ui.fire("refreshTable", "MOC_REVIEW");
		assertTrue(shown.contains("TEXT_1=更換泵浦 TEXT_4=agree"), shown);
		ui.set("MOC_REVIEW", "TEXT_3", "同意變更");
		ui.fire("ADDWFTRANSACTION", "MOC_REVIEW");
		ui.fire("SAVE", null);

		assertEquals("COMPLETE", WebApp.value("select ASSIGNSTATUS from WFASSIGNMENT where WFASSIGNMENTID=50011"));
		assertEquals("同意變更", WebApp.value("select MEMO from WFTRANSACTION where WFID=50012 and TRANSTYPE='WFASSIGNCOMP' and ASSIGNID=3"));
	}
}
