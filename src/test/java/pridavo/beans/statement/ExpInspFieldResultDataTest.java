/*
 * Checks that ExpInspFieldResultData turns an INSPFIELDRESULT mbo set into JSON under the key
 * "inspfieldresult", one object per record holding the record id as ID plus LOCATION,
 * ZZ_DESCRIPTION and ZZ_RESULT, and that an empty set gives an empty array.
 */
package pridavo.beans.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import pridavo.WebApp;

class ExpInspFieldResultDataTest {

	@Test
	void aResultSetBecomesItsJson() throws Exception {
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, LOCATION, ZZ_DESCRIPTION, ZZ_RESULT) values (?,?,?,?,?)", 8391, "IR8391", "L8391", "壓力", "正常");
		MboSetRemote set = MXServer.getMXServer().getMboSet("INSPFIELDRESULT", MXServer.getMXServer().getSystemUserInfo());
		set.setWhere("resultnum='IR8391'");

		JSONObject row = (JSONObject) ((JSONArray) JSONObject.parse(new ExpInspFieldResultData(set).getJsonData()).get("inspfieldresult")).get(0);
		// The row is copied into a TreeMap so its keys print sorted, which makes the string check
		// independent of the JSON object's own key order.
		assertEquals("{ID=8391, LOCATION=L8391, ZZ_DESCRIPTION=壓力, ZZ_RESULT=正常}", new java.util.TreeMap<Object, Object>(row).toString());
		set.setWhere("1=0");
		set.reset();
		// Spaces are stripped so that only the structure, not the writer's spacing, is compared.
		assertEquals("{\"inspfieldresult\":[]}", new ExpInspFieldResultData(set).getJsonData().replace(" ", ""));
	}
}
