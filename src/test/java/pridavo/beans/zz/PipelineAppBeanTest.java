/*
 * Checks that saving a ZZ_PIPELINE record derives the corrosion rate CML_R from CML_T and the
 * years CML_SY and CML_Y, refuses a zero year span, and clears the rate when an input is missing.
 */
package pridavo.beans.zz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class PipelineAppBeanTest {

	@Test
	void saveComputesTheCorrosionRate() throws Exception {
		// A CML_T of 3.0 over CML_Y minus CML_SY, 2016 minus 2010 or six years, gives the expected
		// 0.5.
		WebApp.sql("insert into ZZ_PIPELINE (ZZ_PIPELINEID, CML_SY, CML_Y, CML_T) values (?,?,?,?)", 8201, 2010, 2016, new BigDecimal("3.0"));
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PIPELINE", "uniqueid", "8201");

		ui.fire("SAVE", null);

		assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) WebApp.value("select CML_R from ZZ_PIPELINE where ZZ_PIPELINEID=8201")));
	}

	@Test
	void refusesEqualYearsAndClearsTheRateWhenAnInputIsMissing() throws Exception {
		// Equal years make the divisor zero, so save shows an error and displays no CML_R.
		WebApp.sql("insert into ZZ_PIPELINE (ZZ_PIPELINEID, CML_SY, CML_Y, CML_T, CML_R) values (?,?,?,?,?)", 8202, 2016, 2016, 3, 1);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PIPELINE", "uniqueid", "8202");

		String shown = ui.fire("SAVE", null);
		assertTrue(shown.contains("message:  檢查腐蝕率，被除數不可為０！"), shown);
		assertTrue(!shown.contains("CML_R="), shown);

		// With CML_Y emptied the rate cannot be computed, so save, fired here in lower case, warns
		// and stores null in place of the old 1.
		ui.set(null, "CML_Y", "");
		shown = ui.fire("save", null);
		assertTrue(shown.contains("warning: 資料不完整，無法計算出數值，將清空 檢查腐蝕率！"), shown);
		assertEquals(null, WebApp.value("select CML_R from ZZ_PIPELINE where ZZ_PIPELINEID=8202"));
	}
}
