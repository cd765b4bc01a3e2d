/*
 * Drives the PERSON app's actions from a Ui session on PERSON rows seeded by the person helper.
 * The actions are ZZ_CHK_SV, ZZ_BAT_SV and SAVE. ZZ_BAT_SV asks a question first, and the answer
 * event that follows decides whether supervisors are written.
 */
package pridavo.beans.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Persons: duplicate head posts, supervisors in batch and the history of changes. */
class PersonAppBeanTest {

	/**
	 * PERSONUID comes from MAXSEQ. The remaining arguments fill the PERSONID, DISPLAYNAME, TITLE,
	 * DEPARTMENT, F_PLANT and F_DEPT columns in that order.
	 */
	private static void person(String id, String name, String title, String department, String plant, String dept) throws Exception {
		WebApp.sql("insert into PERSON (PERSONUID, PERSONID, DISPLAYNAME, TITLE, DEPARTMENT, F_PLANT, F_DEPT) values (next value for MAXSEQ,?,?,?,?,?,?)", id, name, title,
				department, plant, dept);
	}

	@Test
	void twoHeadsOfOneSectionAreToldAndSupervisorsAreSetWhenConfirmed() throws Exception {
		WebApp.sql("insert into F_DEPT (F_DEPTID, DEPTID, DESCRIPTION) values (?,?,?)", 7501, "7521", "儀電75");
		// Sections 7521 and 7523 each get two persons with the same title and department, which is
		// what ZZ_CHK_SV reports for each section. Person 750003 has an empty department and is
		// the one that receives a supervisor.
		person("750001", "王75", "P03", "課長", "7520", "7521");
		person("750002", "李75", "P03", "課長", "7520", "7521");
		person("750003", "張75", "P04", "", "7520", "7521");
		person("750004", "陳75", "P03", "課長", "7520", "7523");
		person("750005", "林75", "P03", "課長", "7520", "7523");
		Ui ui = new Ui("SYSADMIN", "PERSON");
		String shown = ui.fire("ZZ_CHK_SV", null);
		assertTrue(shown.contains("的課單位(7521)職位跟") && shown.contains("的課單位(7523)職位跟"), shown);

		// The prompt names section 7521 by its F_DEPT description and counts 2 persons; the seeded
		// F_DEPT row covers only section 7521.
		assertTrue(ui.fire("ZZ_BAT_SV", null).contains("儀電75(7521)  2人"));
		ui.event("event", "answer", "value", "no");
		// Answering no leaves the supervisor unset.
		assertEquals(null, WebApp.value("select SUPERVISOR from PERSON where PERSONID='750003'"));
		ui.fire("ZZ_BAT_SV", null);
		assertTrue(ui.event("event", "answer", "value", "yes").contains("message: 已批次更新人員主管"));
		// After yes, 750003 gets 750002, the second of the two heads inserted for section 7521.
		assertEquals("750002", WebApp.value("select SUPERVISOR from PERSON where PERSONID='750003'"));
		WebApp.sql("update PERSON set STATUS='INACTIVE' where PERSONID like '7500%'");
	}

	@Test
	void changingAPersonsDepartmentAndDelegationIsRecorded() throws Exception {
		person("750011", "趙75", "P04", "", "7520", "7521");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PERSON", "uniqueid",
				String.valueOf(WebApp.value("select PERSONUID from PERSON where PERSONID='750011'")));
		ui.set(null, "F_DEPT", "7522");
		ui.set(null, "DELEGATEFROMDATE", "2026/12/01");
		ui.fire("SAVE", null);
		// The expected string reads old dept, then new dept, a blank old delegation date because
		// coalesce turns null into an empty string, then the new date.
		assertEquals("7521>7522 >2026/12/01", WebApp.value("select OLD_F_DEPT || '>' || NEW_F_DEPT || ' ' || coalesce(DELEGATEFROMDATE, '') || '>' || NEW_DELEGATEFROMDATE"
				+ " from ZZ_PERSON_HISTORY where PERSONID='750011' and DISPLAYNAME='趙75'"));
	}
}
