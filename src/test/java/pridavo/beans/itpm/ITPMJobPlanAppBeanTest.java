/*
 * Tests inspection job plans and routes. Saving a plan creates its active ITPM inspection form
 * named after the plan. Questions can be added only after a save and are numbered in sequence.
 * Deleting the plan removes the form too. A route accepts stops only once saved, numbers a new
 * stop after its highest one and sets one chosen job plan on all its stops.
 */
package pridavo.beans.itpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Inspection job plans with their forms and questions, and the routes that use them. */
class ITPMJobPlanAppBeanTest {

	@Test
	void aSavedJobPlanGetsItsFormAndNumberedQuestionsAndTakesThemAlongWhenDeleted() throws Exception {
		Ui ui = new Ui("SYSADMIN", "ZZ_ITPMJP");
		ui.fire("INSERT", null);
		ui.set(null, "JPNUM", "JP85");
		ui.set(null, "DESCRIPTION", "泵浦85");
		// Before the first save, adding a question is refused with a message.
		assertTrue(ui.fire("addrow", "InspQuestionTable").contains("message: 請先存檔，再新增檢查項目"));
		ui.fire("SAVE", null);
		// The form takes the plan's JPNUM as INSPFORMNUM and its description as NAME.
		assertEquals("泵浦85", WebApp.value("select NAME from INSPECTIONFORM where INSPFORMNUM='JP85' and TYPE='ITPM' and STATUS='ACTIVE'"));

		ui.fire("addrow", "InspQuestionTable");
		// The second unsaved question shows SEQUENCE 2 in GROUPID 1, numbered after the first.
		assertTrue(ui.fire("addrow", "InspQuestionTable").contains(" SEQUENCE=2 GROUPID=1"));
		ui.fire("SAVE", null);
		// Both questions are stored with ORGID RBU and SITEID M70, and the plan records SYSADMIN
		// as its changer.
		assertEquals(2L, WebApp.value("select count(*) from INSPQUESTION where INSPFORMNUM='JP85' and ORGID='RBU' and SITEID='M70'"));
		assertEquals("SYSADMIN", WebApp.value("select PLUSCCHANGEBY from JOBPLAN where JPNUM='JP85'"));

		ui.fire("DELETE", null);
		assertEquals(0L, WebApp.value("select count(*) from INSPECTIONFORM where INSPFORMNUM='JP85'"));
		assertEquals(0L, WebApp.value("select count(*) from JOBPLAN where JPNUM='JP85'"));
	}

	@Test
	void aSavedRouteGetsNumberedStopsAndOneJobPlanForAllOfThem() throws Exception {
		WebApp.sql("insert into JOBPLAN (JOBPLANID, JPNUM, DESCRIPTION) values (?,?,?)", 8501, "JP851", "計畫851");
		WebApp.sql("insert into ROUTES (ROUTESID, ROUTE) values (?,?)", 8502, "RT85");
		WebApp.sql("insert into ROUTE_STOP (ROUTE_STOPID, ROUTE, STOPSEQUENCE, LOCATION) values (?,?,?,?)", 8503, "RT85", 4, "L85");
		Ui ui = new Ui("SYSADMIN", "ZZ_ITPMRT");
		ui.fire("INSERT", null);
		// A route not yet saved refuses new stops.
		assertTrue(ui.fire("addrow", "ROUTE_STOP_TABLE").contains("message: 請先存檔，再新增設備位置"));
		ui.event("event", "loadapp", "value", "ZZ_ITPMRT", "uniqueid", "8502");
		// The existing stop has sequence 4, so the new stop gets 5 and takes the route's name.
		assertTrue(ui.fire("addrow", "ROUTE_STOP_TABLE").contains(" ROUTE=RT85 STOPSEQUENCE=5"));

		ui.event("event", "opendialog", "value", "JPSELECT_DLG", "targetid", "JPSELECT");
		// SET_JOBPLAN with no job plan entered in TEXT_1 is refused.
		assertTrue(ui.fire("SET_JOBPLAN", "JPSELECT").contains("message: 請先選取工作計畫，再點選確認！"));
		assertTrue(ui.event("event", "lookup", "targetid", "JPSELECT", "attr", "TEXT_1").contains("lookup 8501 JOBPLANID=8501 JPNUM=JP851 "));
		ui.set("JPSELECT", "TEXT_1", "JP851");
		ui.fire("SET_JOBPLAN", "JPSELECT");
		ui.fire("SAVE", null);
		// The count is 2: the stored stop and the one just added both get ZZ_JPNUM JP851.
		assertEquals(2L, WebApp.value("select count(*) from ROUTE_STOP where ROUTE='RT85' and ZZ_JPNUM='JP851'"));
	}
}
