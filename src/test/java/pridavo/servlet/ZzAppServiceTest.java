/*
 * Checks the generic service endpoint. It picks a service and a web method by name and passes them
 * arguments from a JSON body, a multipart form, or GET query values. A caller can sign in with an
 * apikey header, an apikey query value, or a UI session cookie. The call helper builds each
 * request without sending it. Calling getResponseCode or getInputStream is what performs the
 * request. The rows helper seeds the key and two document types once for all tests. The last test
 * maps a missing key, a missing method, and unknown names to 401, 400, 403 and 404.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

import pridavo.WebApp;

class ZzAppServiceTest {

	private static HttpURLConnection call(String query, String apikey, String contentType, byte[] body) throws Exception {
		return call(query, apikey, contentType, body, null);
	}

	/**
	 * With no body the request stays a GET with no Content-Type header. A body turns it into a
	 * POST with the given content type.
	 */
	private static HttpURLConnection call(String query, String apikey, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.url("/ZzAppService" + query)).openConnection();
		if (apikey != null)
			conn.setRequestProperty("apikey", apikey);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}

	private static void rows() throws Exception {
		// The count comes back as a Long. The inserts run only when key k87 is absent, so several
		// tests can call this without duplicate IDs.
		if (WebApp.value("select count(*) from APIKEYTOKEN where APIKEY='k87'").equals(0L)) {
			WebApp.sql("insert into APIKEYTOKEN (APIKEYTOKENID, APIKEY, USERID) values (?,?,?)", 8701, "k87", "SYSADMIN");
			WebApp.sql("insert into DOCTYPES (DOCTYPESID, DOCTYPE, DEFAULTFILEPATH) values (?,?,?)", 8702, "Photos", "/doclinks/photos");
			// This document type contains a newline, which the multipart test uses to check that a
			// line break inside a form value survives.
			WebApp.sql("insert into DOCTYPES (DOCTYPESID, DOCTYPE, DEFAULTFILEPATH) values (?,?,?)", 8703, "Photos\n2", "/doclinks/photos2");
		}
	}

	@Test
	void callsTheServiceMethodWithTheJsonBody() throws Exception {
		rows();
		HttpURLConnection conn = call("?service=DOCLINK&wsmethod=getDefaultFilePath", "k87", "application/json",
				"{\"doctype\":\"Photos\"}".getBytes(StandardCharsets.UTF_8));

		assertEquals(200, conn.getResponseCode());
		JSONObject answer = JSONObject.parse(conn.getInputStream());
		assertEquals("ok", answer.get("status"));
		assertEquals("/doclinks/photos", answer.get("return"));
	}

	@Test
	void callsTheServiceMethodWithMultipartText() throws Exception {
		rows();
		String body = "--b87\r\nContent-Disposition: form-data; name=\"doctype\"\r\n\r\nPhotos\r\n--b87--\r\n";
		HttpURLConnection conn = call("?service=DOCLINK&wsmethod=getDefaultFilePath", "k87", "multipart/form-data; boundary=b87",
				body.getBytes(StandardCharsets.UTF_8));

		assertEquals("/doclinks/photos", JSONObject.parse(conn.getInputStream()).get("return"));
		// The form value itself contains a newline. It must reach the service whole as "Photos\n2"
		// for the second default path to come back.
		body = "--b87\r\nContent-Disposition: form-data; name=\"doctype\"\r\n\r\nPhotos\n2\r\n--b87--\r\n";
		conn = call("?service=DOCLINK&wsmethod=getDefaultFilePath", "k87", "multipart/form-data; boundary=b87", body.getBytes(StandardCharsets.UTF_8));
		assertEquals("/doclinks/photos2", JSONObject.parse(conn.getInputStream()).get("return"));
	}

	@Test
	void aGetTakesTheQueryValuesButNotTheKey() throws Exception {
		rows();
		// No apikey header is sent. The key is given only as a query value, beside the method's
		// own argument doctype.
		HttpURLConnection conn = call("?service=DOCLINK&wsmethod=getDefaultFilePath&apikey=k87&doctype=Photos", null, null, null);

		assertEquals("/doclinks/photos", JSONObject.parse(conn.getInputStream()).get("return"));
	}

	@Test
	void aSignedInUiSessionNeedsNoKey() throws Exception {
		rows();
		// The session cookie alone lets this call through without any apikey.
		pridavo.Ui ui = new pridavo.Ui("SYSADMIN", null);
		HttpURLConnection conn = call("?service=DOCLINK&wsmethod=getDefaultFilePath", null, "application/json",
				"{\"doctype\":\"Photos\"}".getBytes(StandardCharsets.UTF_8), ui.cookie());

		assertEquals(200, conn.getResponseCode());
	}

	@Test
	void refusesWithoutKeyOrWithUnknownNames() throws Exception {
		rows();
		assertEquals(401, call("?service=DOCLINK&wsmethod=getDefaultFilePath", null, null, null).getResponseCode());
		assertEquals(401, call("?service=DOCLINK&wsmethod=getDefaultFilePath", "nokey", null, null).getResponseCode());
		// A service without a wsmethod gives 400. The service names NOSUCH and WORKFLOW both give
		// 403.
		assertEquals(400, call("?service=DOCLINK", "k87", null, null).getResponseCode());
		assertEquals(403, call("?service=NOSUCH&wsmethod=x", "k87", null, null).getResponseCode());
		assertEquals(403, call("?service=WORKFLOW&wsmethod=x", "k87", null, null).getResponseCode());
		// toString is a method of every object, but it is not accepted as a web method, so the
		// call answers 404.
		HttpURLConnection conn = call("?service=DOCLINK&wsmethod=toString", "k87", null, null);
		assertEquals(404, conn.getResponseCode());
		assertTrue(WebApp.read(conn).contains("@WebMethod not found: toString"));
	}
}
