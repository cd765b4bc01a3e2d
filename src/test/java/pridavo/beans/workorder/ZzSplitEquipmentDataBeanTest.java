/*
 * Splits ticked MULTIASSETLOCCI rows off a work order. The user ticks equipment, opens the split
 * dialog, picks a planner and confirms the question. A new work order then copies the description,
 * takes the ticked rows and records the planner in PMCHGMEMO. It also has an active workflow
 * assignment for that planner. The lookup offers only flagged people of one department.
 */
package pridavo.beans.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzSplitEquipmentDataBeanTest {

	@Test
	void movesTheTickedEquipmentToANewWorkOrderInWorkflow() throws Exception {
		WebApp.user("SP40", "D40");
		WebApp.user("SP41", "D40");
		WebApp.user("SP42", "D41");
		// Only SP40 both has F_B01 set and is in D40, the department of the user and of the order;
		// SP41 lacks the flag and SP42 is in D41.
		WebApp.sql("update PERSON set F_B01=1 where PERSONID in ('SP40', 'SP42')");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, STATUS, F_DEPT, DESCRIPTION) values (?,?,?,?,?)", 40010, "WO4001", "PLANING", "D40", "大修");
		for (int seq = 1; seq <= 3; seq++)
			WebApp.sql("insert into MULTIASSETLOCCI (MULTIID, RECORDKEY, SEQUENCE, LOCATION) values (?,?,?,?)", 40010 + seq, "WO4001", seq, "L-40" + seq);
		Ui ui = new Ui("SP40", null);
		ui.event("event", "loadapp", "value", "PLUSGWO", "uniqueid", "40010");
		// Ticks the row with MULTIID 40012, which is sequence 2 at L-402; rows 1 and 3 stay on
		// WO4001.
		ui.tick("ZZ_SPLIT_EQUIPMENT_TABLE", 40012);
		ui.event("event", "opendialog", "value", "ZZ_SPLIT_EQUIPMENT_DLG", "targetid", "ZZ_SPLIT_EQUIPMENT_TABLE");
		// Assigning before a planner is chosen is refused with a message, not split.
		assertTrue(ui.fire("ASSIGN_SPLIT", "ZZ_SPLIT_EQUIPMENT_PARAMS").contains("message: 未選取 新工單的「計畫員」！"));
		String planners = ui.event("event", "lookup", "targetid", "ZZ_SPLIT_EQUIPMENT_PARAMS", "attr", "TEXT_1");
		assertTrue(planners.contains(" PERSONID=SP40 ") && !planners.contains("PERSONID=SP41") && !planners.contains("PERSONID=SP42"), planners);
		// Picking lookup row 0 sets TEXT_1 to SP40, the only planner offered.
		ui.event("event", "lookup", "targetid", "ZZ_SPLIT_EQUIPMENT_PARAMS", "attr", "TEXT_1", "row", "0");

		assertTrue(ui.fire("ASSIGN_SPLIT", "ZZ_SPLIT_EQUIPMENT_PARAMS").contains("question: 是否將勾選的 1 筆設備\n，拆分並派工計畫員「人員SP40」嗎？"));
		ui.event("event", "answer", "value", "yes");

		// The new order is found through PMCHGMEMO, which holds the chosen planner's id.
		String wonum = (String) WebApp.value("select WONUM from WORKORDER where PMCHGMEMO='SP40'");
		assertEquals("大修", WebApp.value("select DESCRIPTION from WORKORDER where WONUM=?", wonum));
		assertEquals("L-402", WebApp.value("select LOCATION from MULTIASSETLOCCI where RECORDKEY=?", wonum));
		assertEquals(2L, WebApp.value("select count(*) from MULTIASSETLOCCI where RECORDKEY='WO4001'"));
		assertEquals("SP40", WebApp.value("select ASSIGNCODE from WFASSIGNMENT a join WORKORDER w on a.OWNERID=w.WORKORDERID where w.WONUM=? and a.ASSIGNSTATUS='ACTIVE'", wonum));
	}
}
