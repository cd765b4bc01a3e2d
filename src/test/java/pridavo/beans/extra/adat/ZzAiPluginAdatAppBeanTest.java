/*
 * Tests the gauge setup app for a location. CREATE_ADAT_CONFIG fired twice leaves one config row.
 * Once the row is marked done with the AnalogGauge_model file, SAVE checks the selector and the
 * ranges. It answers a message for each bad case and none once the values are consistent.
 */
package pridavo.beans.extra.adat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzAiPluginAdatAppBeanTest {

	@Test
	void aGaugeSetUpIsMadeOnceAndADoneAnalogGaugeNeedsSoundRanges() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 7001, "G70");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_AIPLUGIN_ADAT", "uniqueid", "7001");
		ui.fire("CREATE_ADAT_CONFIG", null);
		ui.fire("CREATE_ADAT_CONFIG", null);
		assertEquals(1L, WebApp.value("select count(*) from ZZ_AI_PLUG_STEP_CONFIG where EQUIPMENTID='G70'"));

		WebApp.sql("update ZZ_AI_PLUG_STEP_CONFIG set ISDONE=1, MODELFILENAME='AnalogGauge_model' where EQUIPMENTID='G70'");
		// Each case is GAUGE_SELECTOR, RANGEMIN, RANGEMAX, SPECMIN, SPECMAX, in the order of the
		// update's parameters. The cases are a missing selector, a range of 100 to 0, a spec of 90
		// to 10, and a spec maximum of 120 above the range maximum of 100.
		String[][] cases = { { null, "0", "100", "10", "90" }, { "P", "100", "0", "10", "90" }, { "P", "0", "100", "90", "10" }, { "P", "0", "100", "10", "120" } };
		for (String[] c : cases) {
			WebApp.sql("update ZZ_AI_PLUG_STEP_CONFIG set GAUGE_SELECTOR=?, RANGEMIN=?, RANGEMAX=?, SPECMIN=?, SPECMAX=? where EQUIPMENTID='G70'",
					(Object[]) c);
			// The record is loaded again after each update so SAVE checks the changed row.
			ui.event("event", "loadapp", "value", "ZZ_AIPLUGIN_ADAT", "uniqueid", "7001");
			assertTrue(ui.fire("SAVE", null).contains("message: "), String.join(",", c));
		}
		// From the last case, lowering SPECMAX to 90 gives selector P, range 0 to 100 and spec 10
		// to 90, which saves without a message.
		WebApp.sql("update ZZ_AI_PLUG_STEP_CONFIG set SPECMAX=90 where EQUIPMENTID='G70'");
		ui.event("event", "loadapp", "value", "ZZ_AIPLUGIN_ADAT", "uniqueid", "7001");
		assertTrue(!ui.fire("SAVE", null).contains("message: "));
	}
}
