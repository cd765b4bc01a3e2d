/*
 * Checks the inspection attachment call for a location. The test seeds a person, a form, two work
 * orders at the same location, one inspection result with two field results, and one attachment.
 * It expects a WORKORDER array with one entry for the inspection work order's field result. That
 * entry carries the form's name and a DOCLINKS list.
 */
package pridavo.servlet.insp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import common.util.StringUtil;
import pridavo.WebApp;

class InspDoclinkServletTest {

	@Test
	void answersTheResultsWithAttachmentsOfTheLocation() throws Exception {
		WebApp.sql("insert into PERSON (PERSONUID, PERSONID, DISPLAYNAME) values (?,?,?)", 7601, "LIN", "林小明");
		WebApp.sql("insert into INSPECTIONFORM (INSPECTIONFORMID, INSPFORMNUM, NAME) values (?,?,?)", 7602, "F-76", "泵浦巡檢");
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, DESCRIPTION, LOCATION, F_WORKTYPE, TARGSTARTDATE, INSPFORMNUM) values (?,?,?,?,?,?,?)",
				7603, "WO76", "月檢", "P-76", "PM_I", Timestamp.valueOf("2026-01-01 00:00:00"), "F-76");
		// This work order shares the location but has type CM and no inspection result, and the
		// answer has no entry for it.
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, LOCATION, F_WORKTYPE) values (?,?,?,?)", 7604, "WO76B", "P-76", "CM");
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", 7605, "R76", "WO76");
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, SEQUENCE, ZZ_DESCRIPTION, ZZ_RESULT) values (?,?,?,?,?)", 7606, "R76", 10, "振動", "異常");
		// This field result has no DOCLINKS row. The single answer entry carries the description
		// of the other field result, the one that has the attachment.
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, SEQUENCE, ZZ_DESCRIPTION, ZZ_RESULT) values (?,?,?,?,?)", 7607, "R76", 20, "溫度", "正常");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE, DESCRIPTION, URLNAME, CREATEBY) values (?,?,?,?,?,?,?)",
				7608, "INSPFIELDRESULT", 7606, "Attachments", "照片", "/doclinks/p76.jpg", "LIN");
		String datajson = StringUtil.encode("{\"apiType\":\"INSP_DOC_INFO\",\"location\":\"P-76\"}");

		JSONObject answer = JSONObject.parse(WebApp.post("/InspDoclink.do", "{\"datajson\":\"" + datajson + "\"}"));

		assertEquals("SUCCESS", answer.get("STATUS"));
		JSONArray results = (JSONArray) answer.get("WORKORDER");
		assertEquals(1, results.size());
		JSONObject result = (JSONObject) results.get(0);
		assertEquals("WO76", result.get("WONUM"));
		assertEquals("泵浦巡檢", result.get("INSPFORMNAME"));
		assertEquals("振動", result.get("ZZ_DESCRIPTION"));
		JSONObject doc = (JSONObject) ((JSONArray) result.get("DOCLINKS")).get(0);
		// CREATEBY holds the person ID, but the answer gives that person's DISPLAYNAME.
		assertEquals("林小明", doc.get("CREATEBY"));
		assertEquals("/doclinks/p76.jpg", doc.get("URLNAME"));
	}
}
