/*
 * Checks the MOC app's side tables by seeding rows with WebApp.sql, opening the app in a Ui
 * session and firing refreshTable or reloadStatistics. Each check reads either the rendered table
 * text or a row count in the database.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** The MOC app's side tables: attachment folders, the statistics window and the overdue list. */
class MocAppDocTypeBeanTest {

	@Test
	void eachMocFolderShowsHowManyAttachmentsTheMocHas() throws Exception {
		// The MOC that loadapp opens below is this row, and an attachment counts toward it only
		// when its OWNERID equals this TICKETUID.
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 9901, "MOC990");
		WebApp.sql("insert into APPDOCTYPE (APPDOCTYPEID, APP, DOCTYPE) values (?,?,?)", 9902, "MOCRQ", "9草案");
		WebApp.sql("insert into APPDOCTYPE (APPDOCTYPEID, APP, DOCTYPE) values (?,?,?)", 9903, "SR", "9其他");
		for (long id : new long[] { 9904, 9905 })
			WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", id, "SR", 9901, "9草案");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE) values (?,?,?,?)", 9906, "SR", 9911, "9草案");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9901");

		String shown = ui.fire("refreshTable", "MOC_APPDOCTYPE");
		assertTrue(shown.contains("row 9902 APPDOCTYPEID=9902 APP=MOCRQ DOCTYPE=9草案 ZZ_DOCLINKS_COUNT=2\n"), shown);
		// Row 9903 is registered for app SR, not MOCRQ, so the table lists only the loaded app's
		// document types.
		assertTrue(!shown.contains("row 9903 "), shown);
	}

	@Test
	void theStatisticsWindowIsTheLastYearAndTheStatisticsAndOverdueListsStartEmpty() throws Exception {
		WebApp.sql("insert into ZZ_MOC_AUDIT (ZZ_MOC_AUDITID, TICKETID) values (?,?)", 9921, "MOC992");
		Ui ui = new Ui("SYSADMIN", "MOCRQ");
		String shown = ui.fire("refreshTable", "mocDeptStHeaderDS");
		// The expected window starts exactly one calendar year before today and ends today; %<t
		// reuses the same Calendar for month and day.
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		assertTrue(shown.contains(String.format(" START_FROM=%tY/%<tm/%<td ", yearAgo)), shown);
		assertTrue(shown.contains(String.format(" START_TO=%tY/%<tm/%<td ", Calendar.getInstance())), shown);

		WebApp.sql("insert into ZZ_MOC_DEPT_STATISTICS (ZZ_MOC_DEPT_STATISTICSID, DEPTID) values (?,?)", 9922, "D992");
		ui.fire("refreshTable", "mocDeptStTableDS");
		// Refreshing the table and then reloading must leave the seeded statistics row gone.
		ui.fire("reloadStatistics", null);
		assertEquals(0L, WebApp.value("select count(*) from ZZ_MOC_DEPT_STATISTICS"));
		// The audit row seeded at the start must also be cleared by refreshing the overdue list.
		ui.fire("refreshTable", "MocAudit_TableDS");
		assertEquals(0L, WebApp.value("select count(*) from ZZ_MOC_AUDIT"));
	}
}
