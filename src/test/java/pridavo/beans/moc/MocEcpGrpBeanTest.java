/*
 * Exercises the guards on countersign tabs. A tab id joins an item letter with a GRP1 or GRP0
 * suffix. Whether a user may add, edit or delete rows depends on the SR's current item
 * ZZ_MOC_CRITEM, an ACTIVE WFASSIGNMENT for that user, and membership in group M70PSM. Each denial
 * is checked by the warning or message text that the Ui returns.
 */
package pridavo.beans.moc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** The countersign tabs of a MOC: its own group (MocEcpGrpBean) and the other groups (MocEcpOthBean). */
class MocEcpGrpBeanTest {

	@Test
	void onlyTheAssigneeAddsToTheCurrentItemsTabsAndStartedRowsStay() throws Exception {
		WebApp.user("EC98", "D98");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, F_APPLYDEPT, ZZ_MOC_CRITEM) values (?,?,?,?,?)", 9801, "MOC980", "ECP", "D98", "A");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, REC_DATE) values (?,?,?,?,now())", 9802, "MOC980", "A", "D98");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, REC_DATE) values (?,?,?,?,now())", 9803, "MOC980", "A", "D99");
		Ui ui = new Ui("EC98", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9801");

		// EC98 has no workflow assignment yet, so adding to the current item's own tab is refused.
		assertTrue(ui.fire("addrow", "MOC_ECP_A_GRP1").contains("warning: 非工作流程指定之人員，無法新增會簽人員！"));
		// The current item is A, so the B tab's add button is blocked.
		assertTrue(ui.fire("addrow", "MOC_ECP_B_GRP1").contains("warning: 會簽流程目前並不在此組別(頁籤)，故限制此新增按鈕！"));
		assertTrue(ui.fire("addrow", "MOC_ECP_A_GRP0").contains("warning: 非工作流程指定之人員，無法新增他組會簽人員！"));
		assertTrue(ui.set("MOC_ECP_A_GRP1", "F_PLANNER", "X").contains("message: 欄位 F_PLANNER 為唯讀"));
		// Row 0 of the other-groups tab is the D99 record, whose REC_DATE marks it as started, so
		// it cannot be deleted.
		assertTrue(ui.event("event", "toggledeleterow", "targetid", "MOC_ECP_A_GRP0", "row", "0").contains("warning: 此人員已開始或執行過會簽，無法刪除！"));

		WebApp.sql("insert into WFASSIGNMENT (WFASSIGNMENTID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS) values (?,?,?,?,?)", 9804, "SR", 9801, "EC98", "ACTIVE");
		// The app is reloaded so the bean sees the new ACTIVE assignment.
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9801");
		ui.fire("addrow", "MOC_ECP_A_GRP1");
		ui.fire("SAVE", null);
		// This count is the seeded D98 record plus the row added and saved just above.
		assertEquals(2L, WebApp.value("select count(*) from ZZ_MOC_COLL_RECORD where TICKETID='MOC980' and RECTYPE='A' and F_DEPT='D98'"));

		// This user is created directly in MAXUSER, without WebApp.user and without an assignment,
		// so adding to the other-groups tab is still refused.
		WebApp.sql("insert into MAXUSER (MAXUSERID, USERID, LOGINID, STATUS) values (next value for MAXSEQ, 'NP98', 'np98', 'ACTIVE')");
		ui = new Ui("NP98", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9801");
		assertTrue(ui.fire("addrow", "MOC_ECP_A_GRP0").contains("warning: 非工作流程指定之人員，無法新增他組會簽人員！"));
	}

	@Test
	void aPsmMemberAddsAnywhereAndIsLockedOnlyOnTheOtherGroupsTab() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, F_APPLYDEPT, ZZ_MOC_CRITEM) values (?,?,?,?)", 9811, "MOC981", "D98", "A");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, REC_DATE) values (?,?,?,?,now())", 9812, "MOC981", "A", "D98");
		WebApp.sql("insert into ZZ_MOC_COLL_RECORD (ZZ_MOC_COLL_RECORDID, TICKETID, RECTYPE, F_DEPT, REC_DATE) values (?,?,?,?,now())", 9813, "MOC981", "A", "D99");
		WebApp.sql("insert into GROUPUSER (GROUPUSERID, GROUPNAME, USERID) values (?,?,?)", 9814, "M70PSM", "SYSADMIN");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "9811");

		// With M70PSM membership, adding works even on a C tab while the current item is A.
		assertTrue(!ui.fire("addrow", "MOC_ECP_C_GRP0").contains("warning:"));
		assertTrue(!ui.set("MOC_ECP_A_GRP1", "F_PLANNER", "X").contains("message:"));
		ui.fire("refreshTable", "MOC_ECP_A_GRP0");
		// The same member can edit F_PLANNER on the own-group tab but not on the other-groups tab.
		assertTrue(ui.set("MOC_ECP_A_GRP0", "F_PLANNER", "X").contains("message: 欄位 F_PLANNER 為唯讀"));
		// Removes the membership so that SYSADMIN does not keep it for later tests against the
		// same tables.
		WebApp.sql("delete from GROUPUSER where GROUPUSERID=9814");
	}
}
