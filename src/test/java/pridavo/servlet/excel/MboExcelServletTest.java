/*
 * Checks that the model info call returns the key attribute and the column list of an Excel model
 * for an entity. The first column is expected to be HAZARDID, typed UPPER.
 */
package pridavo.servlet.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;
import pridavo.WebApp;

class MboExcelServletTest {

	@Test
	void answersTheColumnsOfTheModel() throws Exception {
		// The request JSON is encoded and sent as the datajson field, the same wrapping the import
		// and export calls use.
		String data = StringUtil.encode("{\"apiType\":\"MBOEXCEL_INFO\",\"mboName\":\"HAZARD\",\"mboExcel\":\"HazardMboExcel\"}");

		JSONObject answer = JSONObject.parse(WebApp.post("/MboExcel.do", "{\"datajson\":\"" + data + "\"}"));

		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("HAZARDID", answer.get("mboIdName"));
		JSONObject first = (JSONObject) ((JSONArray) answer.get("columnInfos")).get(0);
		assertEquals("HAZARDID", first.get("attribute"));
		assertEquals("UPPER", first.get("maxType"));
	}
}
