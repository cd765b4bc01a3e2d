/*
 * Checks that /MXImageSVG.do, posted a JSON uid, answers as a JSON array the ZZ_IMGLIB_SVG rows of
 * that image, keyed by column name.
 */
package pridavo.servlet.mx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class MXImageSVGServletTest {

	@Test
	void answersTheAnnotationsOfTheImage() throws Exception {
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, IMAGENAME) values (?, ?)", 7401, "p.png");
		WebApp.sql("insert into ZZ_IMGLIB_SVG (ZZ_IMGLIB_SVGID, ZZ_IMGLIBID, CREATEBY, CREATEDATE, DATA, TAG_TYPE) values (?,?,?,?,?,?)",
				7402, 7401, "WANG", Timestamp.valueOf("2026-02-03 04:05:06"), "<circle r=\"5\"/>", "CIRCLE");
		// This row hangs off image 7499, so it must be left out, which the size of 1 checks.
		WebApp.sql("insert into ZZ_IMGLIB_SVG (ZZ_IMGLIB_SVGID, ZZ_IMGLIBID, DATA) values (?,?,?)", 7403, 7499, "<rect/>");

		JSONArray rows = JSONArray.parse(WebApp.post("/MXImageSVG.do", "{\"uid\":\"7401\"}"));

		assertEquals(1, rows.size());
		JSONObject row = (JSONObject) rows.get(0);
		assertEquals("WANG", row.get("CREATEBY"));
		assertEquals("<circle r=\"5\"/>", row.get("DATA"));
		assertEquals("CIRCLE", row.get("TAG_TYPE"));
		// The timestamp comes back as text in yyyy/MM/dd HH:mm:ss form.
		assertEquals("2026/02/03 04:05:06", row.get("CREATEDATE"));
	}
}
