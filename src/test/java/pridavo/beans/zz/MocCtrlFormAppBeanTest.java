/*
 * Checks the save rules of ZZ_MOCCTRLFORM for an extension form. The new EXTEND_DATE must lie
 * after the target or last extension date. An extension longer than six months, or a count past
 * two, needs IS_EXCEPTION set. A refused save leaves the stored record unchanged.
 */
package pridavo.beans.zz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class MocCtrlFormAppBeanTest {

	@Test
	void saveChecksTheExtensionDateCountAndLength() throws Exception {
		// The extension date lies before MOC_TARGETDATE, so the first save fails the date rule.
		WebApp.sql("insert into ZZ_MOC_CTRL_FORM (ZZ_MOC_CTRL_FORMID, REPORT_TYPE, EXTEND_COUNT, MOC_TARGETDATE, EXTEND_DATE) values (?,?,?,?,?)",
				8301, "E", "1", Timestamp.valueOf("2026-01-10 00:00:00"), Timestamp.valueOf("2026-01-05 00:00:00"));
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_MOCCTRLFORM", "uniqueid", "8301");

		assertTrue(ui.fire("SAVE", null).contains("message:  「此次展延日期」需大於「上次申請展延日期」或「預定完成日期」！"));
		ui.set(null, "EXTEND_DATE", "2026/08/01");
		assertTrue(ui.fire("SAVE", null).contains("message:  展延天數超過6個月！需勾選「完成期限經會議決議」。"));
		// This date passes the six-month rule, leaving only the count of 3 to refuse the save.
		ui.set(null, "EXTEND_DATE", "2026/03/01");
		ui.set(null, "EXTEND_COUNT", "3");
		assertTrue(ui.fire("SAVE", null).contains("message:  已達展延次數兩次！如需再展延，需勾選「完成期限經會議決議」。"));
		// The refused save wrote nothing, so the table still holds the old count 1.
		assertEquals("1", WebApp.value("select EXTEND_COUNT from ZZ_MOC_CTRL_FORM where ZZ_MOC_CTRL_FORMID=8301"));

		ui.set(null, "IS_EXCEPTION", "Y");
		// With IS_EXCEPTION set, the same values save without any message and the count 3 is
		// stored.
		assertFalse(ui.fire("SAVE", null).contains("message:"));
		assertEquals("3", WebApp.value("select EXTEND_COUNT from ZZ_MOC_CTRL_FORM where ZZ_MOC_CTRL_FORMID=8301"));
	}
}
