/*
 * Checks the upload servlet at /MXImageUploder.do, which takes posted files with routing headers:
 * mboName and uidValue add one ZZ_IMGLIB row per file under that record, with its name, size,
 * pixel size and MIME type, while mbo and uid write the file into IMAGEDATA of an existing row.
 */
package pridavo.servlet.mx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pridavo.WebApp;

class MXImageUploadServletTest {

	@Test
	void storesEachFileAsAnImageOfTheRecord() throws Exception {
		Map<String, String> headers = new HashMap<>();
		headers.put("mboName", "LOCATIONS");
		headers.put("uidValue", "7101");
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("pump.png", WebApp.png(40, 30));
		files.put("valve.png", WebApp.png(12, 18));
		files.put("plan.svg", "<svg xmlns='http://www.w3.org/2000/svg'/>".getBytes("UTF-8"));
		// The same request without an apikey is refused first, so the later count of 3 shows that
		// only the signed-in upload stored rows.
		assertTrue(WebApp.postFiles("/MXImageUploder.do", headers, files).contains("not logged in"));
		headers.put("apikey", WebApp.apikey("SYSADMIN"));

		String answer = WebApp.postFiles("/MXImageUploder.do", headers, files);

		assertTrue(answer.contains("成功存入 3 張圖片！"), answer);
		assertEquals(3L, WebApp.value("select count(*) from ZZ_IMGLIB where REFOBJECT='LOCATIONS' and REFOBJECTID=7101"));
		// The SVG is stored but not measured, so its WIDTH stays null, while the PNGs get their
		// pixel sizes, 40 wide and 18 high here.
		assertEquals(null, WebApp.value("select WIDTH from ZZ_IMGLIB where REFOBJECTID=7101 and IMAGENAME='plan.svg'"));
		assertEquals(40, WebApp.value("select WIDTH from ZZ_IMGLIB where REFOBJECTID=7101 and IMAGENAME='pump.png'"));
		assertEquals(18, WebApp.value("select HEIGHT from ZZ_IMGLIB where REFOBJECTID=7101 and IMAGENAME='valve.png'"));
		// IMAGESIZE is the byte length of the file as posted.
		assertEquals((long) files.get("valve.png").length, WebApp.value("select IMAGESIZE from ZZ_IMGLIB where REFOBJECTID=7101 and IMAGENAME='valve.png'"));
		assertEquals("image/png", WebApp.value("select MIMETYPE from ZZ_IMGLIB where REFOBJECTID=7101 and IMAGENAME='pump.png'"));
	}

	@Test
	void putsTheFileIntoTheImageDataOfTheNamedRecord() throws Exception {
		WebApp.sql("insert into ZZ_IMGLIB (ZZ_IMGLIBID, IMAGENAME) values (?, ?)", 7201, "empty");
		Map<String, String> headers = new HashMap<>();
		headers.put("mbo", "ZZ_IMGLIB");
		headers.put("uid", "7201");
		headers.put("apikey", WebApp.apikey("SYSADMIN"));
		byte[] image = WebApp.png(8, 8);

		WebApp.postFiles("/MXImageUploder.do", headers, Collections.singletonMap("a.png", image));

		assertArrayEquals(image, (byte[]) WebApp.value("select IMAGEDATA from ZZ_IMGLIB where ZZ_IMGLIBID=7201"));
		// Switching to uid 7299, which has no row, makes the upload fail with a message naming the
		// object and the uid.
		headers.put("uid", "7299");
		String answer = WebApp.postFiles("/MXImageUploder.do", headers, Collections.singletonMap("a.png", image));
		assertTrue(answer.contains("圖片儲存失敗") && answer.contains("查無此筆資料：ZZ_IMGLIB 7299"), answer);
	}
}
