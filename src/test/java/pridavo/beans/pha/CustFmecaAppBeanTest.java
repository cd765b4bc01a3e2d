/*
 * Checks saving a FMECA study. A save with no L6 location is rejected. Once the location is set,
 * the saved study gets a FMECA_NO and one failure row for each failure code of equipment under
 * that location, even after repeated saves.
 */
package pridavo.beans.pha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustFmecaAppBeanTest {

	@Test
	void aSavedStudyIsNumberedAndGetsTheFailuresOfItsEquipmentOnce() throws Exception {
		// The seeded chain runs like this: L73A sits under L73 in LOCHIERARCHY, its class CP73
		// resolves to PUMP73, and the FAILURELIST node for PUMP73 has LEAK73 as its child.
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, F_OWNERDEPT, CLASSSTRUCTUREID) values (?,?,?,?)", 7301, "L73", "D73", null);
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, F_OWNERDEPT, CLASSSTRUCTUREID) values (?,?,?,?)", 7302, "L73A", null, "CP73");
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID) values (?,?,?)", 7303, "CP73", "PUMP73");
		WebApp.sql("insert into FAILURELIST (FAILURELIST, FAILURECODE, PARENT) values (?,?,?)", 7304, "PUMP73", null);
		WebApp.sql("insert into FAILURELIST (FAILURELIST, FAILURECODE, PARENT) values (?,?,?)", 7305, "LEAK73", 7304);
		WebApp.sql("insert into FAILURECODE (FAILURECODEID, FAILURECODE, DESCRIPTION) values (?,?,?)", 7306, "LEAK73", "洩漏73");
		WebApp.sql("insert into LOCHIERARCHY (LOCHIERARCHYID, LOCATION, PARENT) values (?,?,?)", 7307, "L73A", "L73");
		Ui ui = new Ui("SYSADMIN", "ZZ_FMECA");
		ui.fire("INSERT", null);
		// LOCATION6 is still empty, so the save reports the missing L6 equipment.
		assertTrue(ui.fire("SAVE", null).contains("message:  錯誤：找不到 L6轉機設備！"));
		ui.set(null, "LOCATION6", "L73");
		ui.fire("SAVE", null);
		ui.fire("SAVE", null);

		Object fmecaNo = WebApp.value("select FMECA_NO from ZZ_FMECA_REC where LOCATION6='L73'");
		// The number is eight digits, then -01-, then L73's owner department D73, then -00.
		assertTrue(String.valueOf(fmecaNo).matches("\\d{8}-01-D73-00"), String.valueOf(fmecaNo));
		assertEquals("洩漏73", WebApp.value("select FAILUREDESC from ZZ_FMECA_REC_D_FAILURE where FMECA_NO=? and REC_SEQ='1' and LOCATION8='L73A' and FAILURECODE='LEAK73'", fmecaNo));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_FMECA_REC_D_FAILURE where FMECA_NO=?", fmecaNo));
	}
}
