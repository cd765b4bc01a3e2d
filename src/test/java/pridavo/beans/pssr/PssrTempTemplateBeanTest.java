/*
 * Tests choosing checklist templates for a PSSR through TEMPLATE_DLG. The dialog needs a REASON,
 * lists only the templates flagged for that reason, and accepts at most two ticked. Executing it,
 * then SAVE, stores the two template ids and rebuilds the checklists and task assignments. Once
 * any checklist result is filled, a rebuild is refused.
 */
package pridavo.beans.pssr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class PssrTempTemplateBeanTest {

	private static String openTemplates(Ui ui) throws Exception {
		return ui.event("event", "opendialog", "value", "TEMPLATE_DLG", "targetid", "TempTemplateTable");
	}

	@Test
	void theChosenTemplatesRebuildTheChecklistsUntilResultsAreFilled() throws Exception {
		WebApp.sql("insert into ZZ_PSSR (ZZ_PSSRID, PSSR_NO, STATUS, DEPT) values (?,?,?,?)", 8701, "PS8701", "REVIEWRQ", "D87");
		// PSSR 8709 in the same DEPT has a checklist row 甲一 with PRE_COMP_NUM 2, the count the
		// rebuilt A01 row ends with.
		WebApp.sql("insert into ZZ_PSSR (ZZ_PSSRID, PSSR_NO, DEPT) values (?,?,?)", 8709, "PS8709", "D87");
		WebApp.sql("insert into ZZ_PSSR_CHECKLIST (ZZ_PSSR_CHECKLISTID, PSSR_NO, CHECK_FORM_SERIAL, DESCRIPTION, PRE_COMP_NUM) values (?,?,1,?,?)", 8710, "PS8709", "甲一", "2");
		// T87A, T87B and T87C have REASON_3 set to 1 and T87D to 0. T87B has no details.
		for (Object[] t : new Object[][] { { 8702, "T87A", "87甲", 1 }, { 8703, "T87B", "87乙", 1 }, { 8704, "T87C", "87丙", 1 }, { 8705, "T87D", "87丁", 0 } })
			WebApp.sql("insert into ZZ_PSSR_TEMPLATE (ZZ_PSSR_TEMPLATEID, PSSR_TEMPLATE_ID, DESCRIPTION, VERSION, REASON_3) values (?,?,?,'v1',?)", t);
		WebApp.sql("insert into ZZ_PSSR_TEMPLATE_DETAIL (ZZ_PSSR_TEMPLATE_DETAILID, PSSR_TEMPLATE_ID, CLASS, CODE, DESCRIPTION, CORRESPONDING_DATA) values (?,?,?,?,?,?)", 8706, "T87A", "製程",
				"A01", "甲一", "資料A1");
		WebApp.sql("insert into ZZ_PSSR_TEMPLATE_DETAIL (ZZ_PSSR_TEMPLATE_DETAILID, PSSR_TEMPLATE_ID, CLASS, CODE, DESCRIPTION) values (?,?,?,?,?)", 8707, "T87A", "製程", "A02", "甲二");
		WebApp.sql("insert into ZZ_PSSR_TEMPLATE_DETAIL (ZZ_PSSR_TEMPLATE_DETAILID, PSSR_TEMPLATE_ID, CLASS, CODE, DESCRIPTION) values (?,?,?,?,?)", 8708, "T87C", "電氣", "C01", "丙一");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8701");
		assertTrue(openTemplates(ui).contains("message: 請先選「理由」，再確認檢查表！"));

		ui.set(null, "REASON", "3");
		String shown = openTemplates(ui);
		assertTrue(shown.contains("PSSR_TEMPLATE_ID=T87A ") && shown.contains("PSSR_TEMPLATE_ID=T87C ") && !shown.contains("T87D"), shown);
		// The three listed templates start ticked, so executing is refused. Unticking row 1 leaves
		// T87A and T87C.
		assertTrue(ui.fire("execute", "TempTemplateTable").contains("message:  勾選的檢查表不可超過 2 組！"));
		ui.event("event", "setvalue", "targetid", "TempTemplateTable", "row", "1", "attr", "IS_SELECTED", "value", "N");
		ui.fire("execute", "TempTemplateTable");
		ui.fire("SAVE", null);
		// The ticked templates fill TEMPLATE_ID_1 and TEMPLATE_ID_2 in list order. Form 1 gets
		// T87A's two details and form 2 gets T87C's one. A01 joins T87A's CORRESPONDING_DATA with
		// the PRE_COMP_NUM 2 from 8709. One task assignment is made per form.
		assertEquals("T87C", WebApp.value("select TEMPLATE_ID_2 from ZZ_PSSR where ZZ_PSSRID=8701 and TEMPLATE_ID_1='T87A'"));
		assertEquals("丙一", WebApp.value("select DESCRIPTION from ZZ_PSSR_CHECKLIST where PSSR_NO='PS8701' and CHECK_FORM_SERIAL=2"));
		assertEquals(2L, WebApp.value("select count(*) from ZZ_PSSR_CHECKLIST where PSSR_NO='PS8701' and CHECK_FORM_SERIAL=1"));
		assertEquals("資料A1 2", WebApp.value("select CORRESPONDING_DATA || ' ' || PRE_COMP_NUM from ZZ_PSSR_CHECKLIST where PSSR_NO='PS8701' and CODE='A01'"));
		assertEquals(2L, WebApp.value("select count(*) from ZZ_PSSR_TASK_ASSIGN where PSSR_NO='PS8701'"));

		// Filling one CHECK_RESULT is enough to block the rebuild.
		WebApp.sql("update ZZ_PSSR_CHECKLIST set CHECK_RESULT='V' where PSSR_NO='PS8701' and CODE='A01'");
		ui.event("event", "loadapp", "value", "ZZ_PSSR", "uniqueid", "8701");
		openTemplates(ui);
		ui.event("event", "setvalue", "targetid", "TempTemplateTable", "row", "1", "attr", "IS_SELECTED", "value", "N");
		assertTrue(ui.fire("execute", "TempTemplateTable").contains("message: 啟動安全檢查表 已有填寫，無法重建！"));
	}
}
