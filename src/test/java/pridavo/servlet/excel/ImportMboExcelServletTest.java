/*
 * Checks the Excel import servlet. The servlet takes rows already parsed into JSON, with column
 * types, and inserts or updates the entity's records. The rows can be saved one by one or
 * together. The post helper builds the request and returns the parsed JSON answer, which carries
 * successCount and errorCount. The tests check that rows are saved, that a bad number or date
 * stops only its own row, and that a location update by key recounts its SCE flags.
 */
package pridavo.servlet.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

import common.util.StringUtil;
import pridavo.WebApp;

class ImportMboExcelServletTest {

	private static JSONObject post(String mboName, String model, boolean oneByOne, boolean insert, String columns, String items) throws Exception {
		// columns and items are pasted in as raw JSON text, and the two flags as true or false
		// literals. The whole object is then encoded into the datajson field.
		String data = "{\"mboName\":\"" + mboName + "\",\"mboExcel\":\"" + model + "\",\"isImportOneByOne\":" + oneByOne + ",\"isInsertNotUpdate\":" + insert
				+ ",\"columnInfos\":" + columns + ",\"mboItems\":" + items + "}";
		return JSONObject.parse(WebApp.post("/ImportMboExcel.do", "{\"datajson\":\"" + StringUtil.encode(data) + "\"}"));
	}

	@Test
	void insertsTheRowsOneByOneOrTogether() throws Exception {
		String columns = "[{\"title\":\"代碼\",\"attribute\":\"HAZARDID\",\"maxType\":\"UPPER\"},{\"title\":\"說明\",\"attribute\":\"DESCRIPTION\",\"maxType\":\"ALN\"}]";

		JSONObject answer = post("HAZARD", "HazardMboExcel", true, true, columns, "[{\"HAZARDID\":\"HZ931\",\"DESCRIPTION\":\"一\"},{\"HAZARDID\":\"HZ932\"}]");
		// The counts in the answer are Longs, so the expected value is 2L.
		assertEquals(2L, answer.get("successCount"));
		post("HAZARD", "HazardMboExcel", false, true, columns, "[{\"HAZARDID\":\"HZ933\",\"DESCRIPTION\":\"三\"}]");

		assertEquals("一", WebApp.value("select DESCRIPTION from HAZARD where HAZARDID='HZ931'"));
		assertEquals("三", WebApp.value("select DESCRIPTION from HAZARD where HAZARDID='HZ933'"));
		// An empty item list saves nothing, and the answer's title is WARNING.
		assertEquals("WARNING", post("HAZARD", "HazardMboExcel", true, true, columns, "[]").get("title"));
	}

	@Test
	void aRowWithABadNumberOrDateIsNotSavedAndIsCounted() throws Exception {
		String columns = "[{\"title\":\"設備位置\",\"attribute\":\"LOCATION\",\"maxType\":\"UPPER\"},{\"title\":\"頻率\",\"attribute\":\"ZZ_SCE_KEY_COUNT\",\"maxType\":\"INTEGER\"}]";
		// abc cannot become an INTEGER. Even with oneByOne false, that row alone is counted as an
		// error and IM-937 is still saved with 7.
		JSONObject answer = post("LOCATIONS", "SCEMboExcel", false, true, columns, "[{\"LOCATION\":\"IM-937\",\"ZZ_SCE_KEY_COUNT\":\"7\"},{\"LOCATION\":\"IM-938\",\"ZZ_SCE_KEY_COUNT\":\"abc\"}]");
		assertEquals(1L, answer.get("errorCount"));
		assertEquals(7, WebApp.value("select ZZ_SCE_KEY_COUNT from LOCATIONS where LOCATION='IM-937'"));
		assertEquals(0L, WebApp.value("select count(*) from LOCATIONS where LOCATION='IM-938'"));

		columns = "[{\"title\":\"工單\",\"attribute\":\"WONUM\",\"maxType\":\"UPPER\"},{\"title\":\"開始\",\"attribute\":\"TARGSTARTDATE\",\"maxType\":\"DATE\"}]";
		// 明天 is not a DATE value, so the work order is not inserted.
		answer = post("WORKORDER", "HazardMboExcel", true, true, columns, "[{\"WONUM\":\"IM939\",\"TARGSTARTDATE\":\"明天\"}]");
		assertEquals(1L, answer.get("errorCount"));
		assertEquals(0L, WebApp.value("select count(*) from WORKORDER where WONUM='IM939'"));
	}

	@Test
	void updatesLocationsByKeyAndRecountsTheirSceFlags() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, ZZ_SCE_IS_UPS) values (?,?,?)", 9341, "SCE-934", 1);
		String columns = "[{\"title\":\"設備位置\",\"attribute\":\"LOCATION\",\"maxType\":\"UPPER\"},{\"title\":\"說明\",\"attribute\":\"DESCRIPTION\",\"maxType\":\"ALN\"},"
				+ "{\"title\":\"釋壓\",\"attribute\":\"ZZ_SCE_IS_RELIEF\",\"maxType\":\"YORN\"},{\"title\":\"接地\",\"attribute\":\"ZZ_SCE_IS_GROUNDING\",\"maxType\":\"YORN\"}]";

		// With insert false, rows are matched by LOCATION. NONE-934 has no existing row, so it is
		// counted as the one error.
		JSONObject answer = post("LOCATIONS", "SCEMboExcel", true, false, columns,
				"[{\"LOCATION\":\"SCE-934\",\"DESCRIPTION\":\"新說明\",\"ZZ_SCE_IS_RELIEF\":true,\"ZZ_SCE_IS_GROUNDING\":true},{\"LOCATION\":\"NONE-934\"}]");

		assertEquals(1L, answer.get("successCount"));
		assertEquals(1L, answer.get("errorCount"));
		assertEquals("新說明", WebApp.value("select DESCRIPTION from LOCATIONS where LOCATION='SCE-934'"));
		// The imported row sets relief and grounding but not UPS, and the existing UPS flag is
		// read back as 0 after the import. The two set flags give the key count 2,
		// PLUSGSAFECRIELEM B, and PLUSGSAFETYCRIT 1.
		assertEquals(0, WebApp.value("select ZZ_SCE_IS_UPS from LOCATIONS where LOCATION='SCE-934'"));
		assertEquals(1, WebApp.value("select PLUSGSAFETYCRIT from LOCATIONS where LOCATION='SCE-934'"));
		assertEquals("B 2", WebApp.value("select PLUSGSAFECRIELEM || ' ' || ZZ_SCE_KEY_COUNT from LOCATIONS where LOCATION='SCE-934'"));

		// This batch update leaves out grounding, so only relief is set and the key count drops to
		// 1.
		post("LOCATIONS", "SCEMboExcel", false, false, columns, "[{\"LOCATION\":\"SCE-934\",\"DESCRIPTION\":\"批次\",\"ZZ_SCE_IS_RELIEF\":true}]");
		assertEquals("批次", WebApp.value("select DESCRIPTION from LOCATIONS where LOCATION='SCE-934'"));
		assertEquals("B 1", WebApp.value("select PLUSGSAFECRIELEM || ' ' || ZZ_SCE_KEY_COUNT from LOCATIONS where LOCATION='SCE-934'"));
	}
}
