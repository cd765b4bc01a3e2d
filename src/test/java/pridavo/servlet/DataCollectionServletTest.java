/*
 * Calls DataCollection.do over HTTP and parses the JSON it answers. getTrendData turns the
 * numbered date and value column pairs of an INSPFIELDRESULT_SUMMARY_NP row into one point per
 * filled pair, with design and limit values on each point. getTrendDataTY gathers the
 * INSPFIELDRESULT rows of a CML on the asset's work order into one series per direction.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pridavo.WebApp;

class DataCollectionServletTest {

	@Test
	void answersTheMeasurementsOfTheSummary() throws Exception {
		// Three numbered pairs are filled, so totalcnt is 3 and data has three points; the limit
		// value is inserted as 0.
		WebApp.sql("insert into INSPFIELDRESULT_SUMMARY_NP (INSPFIELDRESULT_SUMMARY_NPID, ASSETNUM, SITEID, TL_SEQUENCE, INSP_DESIGN_VALUE, INSP_LIMIT_VALUE,"
				+ " INSP_MES_DATE01, INSP_MES_VALUE01, INSP_MES_DATE02, INSP_MES_VALUE02, INSP_MES_DATE03, INSP_MES_VALUE03) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				7901, "A79", "S1", 2, new BigDecimal("12.5"), 0, Timestamp.valueOf("2024-05-01 00:00:00"), new BigDecimal("12.1"),
				Timestamp.valueOf("2025-05-01 00:00:00"), new BigDecimal("12"), Timestamp.valueOf("2026-05-01 00:00:00"), new BigDecimal("11.8"));

		JsonObject answer = JsonParser.parseString(new String(WebApp.get("/DataCollection.do?method=getTrendData&assetnum=A79&siteid=S1&sequence=2"), "UTF-8")).getAsJsonObject();

		assertEquals("A79", answer.get("assetnum").getAsString());
		assertEquals(3, answer.get("totalcnt").getAsInt());
		JsonArray data = answer.getAsJsonArray("data");
		assertEquals(3, data.size());
		assertEquals("2024-05-01", data.get(0).getAsJsonObject().get("INSP_MES_DATE").getAsString());
		// The design value keeps its scale as 12.5, while the zero limit is answered as an empty
		// string rather than 0.
		assertEquals("12.5", data.get(0).getAsJsonObject().get("insp_design_value").getAsString());
		assertEquals("", data.get(0).getAsJsonObject().get("insp_limit_value").getAsString());
		// Measured values carry three decimals, so 11.8 comes back as 11.800.
		assertEquals("11.800", data.get(2).getAsJsonObject().get("INSP_MES_VALUE").getAsString());
	}

	@Test
	void answersTheThicknessesOfTheCmlByDirection() throws Exception {
		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, SITEID, ASSETNUM, F_WORKTYPE) values (?,?,?,?,?)", 7911, "WO79", "S1", "A79", "INSP5");
		// The result is tied to WO79 by REFERENCEOBJECTID, and through it to asset A79 at site S1;
		// the field results carry CML-1, the sequence asked for.
		WebApp.sql("insert into INSPECTIONRESULT (INSPECTIONRESULTID, RESULTNUM, REFERENCEOBJECTID) values (?,?,?)", 7912, "R79", "WO79");
		// The first row has an east value only, the second east and north, so east gets two
		// points, north one and south none, while totalcnt counts the two rows.
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_CMLNUM, ZZ_YEAR, ZZ_DES_THI, ZZ_E_INS_VAL, ZZ_N_INS_VAL) values (?,?,?,?,?,?,?)",
				7913, "R79", "CML-1", 2025, 10, new BigDecimal("9.5"), null);
		WebApp.sql("insert into INSPFIELDRESULT (INSPFIELDRESULTID, RESULTNUM, ZZ_CMLNUM, ZZ_YEAR, ZZ_DES_THI, ZZ_E_INS_VAL, ZZ_N_INS_VAL) values (?,?,?,?,?,?,?)",
				7914, "R79", "CML-1", 2023, 10, new BigDecimal("9.9"), new BigDecimal("9.7"));

		JsonObject answer = JsonParser.parseString(new String(WebApp.get("/DataCollection.do?method=getTrendDataTY&assetnum=A79&siteid=S1&sequence=CML-1"), "UTF-8")).getAsJsonObject();

		assertEquals(2, answer.get("totalcnt").getAsInt());
		JsonArray east = answer.getAsJsonArray("dataeast");
		// East points are ordered with the older year first, the year standing as INSP_MES_DATE,
		// and the later value 9.5 is rendered 9.500.
		assertEquals("2023", east.get(0).getAsJsonObject().get("INSP_MES_DATE").getAsString());
		assertEquals("9.500", east.get(1).getAsJsonObject().get("INSP_MES_VALUE").getAsString());
		assertEquals(1, answer.getAsJsonArray("datanorth").size());
		assertEquals(0, answer.getAsJsonArray("datasouth").size());
	}
}
