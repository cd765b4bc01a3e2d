/*
 * Checks that the domain call returns the value and description of each row of one ALN domain,
 * ordered by value.
 */
package pridavo.servlet.mx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class MXDomainHttpServletTest {

	@Test
	void answersTheValuesOfTheDomainInOrder() throws Exception {
		WebApp.sql("insert into ALNDOMAIN (ALNDOMAINID, DOMAINID, VALUE, DESCRIPTION) values (?,?,?,?)", 9001, "ZZTESTDOM", "B", "乙");
		WebApp.sql("insert into ALNDOMAIN (ALNDOMAINID, DOMAINID, VALUE, DESCRIPTION) values (?,?,?,?)", 9002, "ZZTESTDOM", "A", "甲");
		WebApp.sql("insert into ALNDOMAIN (ALNDOMAINID, DOMAINID, VALUE, DESCRIPTION) values (?,?,?,?)", 9003, "OTHERDOM", "C", "丙");

		// The domain ID is sent in lower case, yet it still matches ZZTESTDOM.
		JSONArray values = JSONArray.parse(WebApp.post("/MXDomain.do", "{\"domainid\":\"zztestdom\"}"));

		// Only the two ZZTESTDOM rows come back. OTHERDOM is left out.
		assertEquals(2, values.size());
		// A comes first although B was inserted first, so the order comes from the value and not
		// from insertion.
		assertEquals("A", ((JSONObject) values.get(0)).get("value"));
		assertEquals("甲", ((JSONObject) values.get(0)).get("description"));
		assertEquals("B", ((JSONObject) values.get(1)).get("value"));
	}
}
