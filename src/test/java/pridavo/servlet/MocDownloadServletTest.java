/*
 * Checks that the download servlet zips a ticket's attachments in DOCTYPE order. Each entry is
 * named by its DOCTYPE and file name, and links whose file is missing are left out. The test
 * writes two files under target/DOCLINKS and links three documents to the ticket, one of them
 * missing from disk. It first expects 401 without a session. It then fetches the zip with the
 * helper, which sends its own Host header, and reads the entries in order.
 */
package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class MocDownloadServletTest {

	/** GETs a path as a signed-in user whose request names another host in its Host header. */
	private static byte[] get(String path, String cookie) throws Exception {
		URL url = new URL(WebApp.url(path));
		// A raw socket is used because HttpURLConnection normally does not let a caller set the
		// Host header. The request still reaches the local port from WebApp.url.
		try (Socket socket = new Socket("localhost", url.getPort())) {
			socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: elsewhere.invalid\r\nCookie: " + cookie + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// With HTTP/1.0 the server closes the connection after it answers, so reading until
			// read returns no more bytes collects the whole response.
			for (int n; (n = socket.getInputStream().read(buf)) > 0;)
				out.write(buf, 0, n);
			byte[] bytes = out.toByteArray();
			// ISO-8859-1 maps each byte to exactly one char, so the index in the string is also
			// the byte offset. Adding 4 skips the blank line that ends the headers, so the copied
			// range is only the body.
			int body = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
			return Arrays.copyOfRange(bytes, body, bytes.length);
		}
	}

	@Test
	void zipsTheAttachmentsOfTheTicketAndSkipsTheMissingOnes() throws Exception {
		Path folder = Files.createDirectories(Paths.get("target/DOCLINKS/moc960"));
		Files.write(folder.resolve("草案.txt"), "draft".getBytes(StandardCharsets.UTF_8));
		Files.write(folder.resolve("with space.txt"), "spaced".getBytes(StandardCharsets.UTF_8));
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 9601, "MOC960");
		// This path uses backslashes, while the other two use forward slashes, so both separator
		// styles resolve to the same folder.
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9602, "\\DOCLINKS\\moc960\\草案.txt");
		// No gone.txt is written to the folder, so this link has no file on disk.
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9603, "/DOCLINKS/moc960/gone.txt");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9604, "SR", 9601, 9602, "1規劃草案");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9605, "SR", 9601, 9603, "2其他");
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9606, "/DOCLINKS/moc960/with space.txt");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9607, "SR", 9601, 9606, "3其他");

		// A request without a session cookie is refused with 401.
		assertEquals(401, ((HttpURLConnection) new URL(WebApp.url("/MocDownload.do?&searchStr=MOC960")).openConnection()).getResponseCode());

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("/MocDownload.do?&searchStr=MOC960", new Ui("SYSADMIN", null).cookie())));
		ZipEntry entry = zip.getNextEntry();
		// Each entry name is the DOCTYPE, an underscore, and the file name. The 2其他 link is not
		// followed by an entry because its file is missing, so the third link comes next and then
		// the stream ends.
		assertEquals("1規劃草案_草案.txt", entry.getName());
		assertEquals("draft", new Scanner(zip, "UTF-8").next());
		assertEquals("3其他_with space.txt", zip.getNextEntry().getName());
		assertEquals("spaced", new Scanner(zip, "UTF-8").next());
		assertEquals(null, zip.getNextEntry());
	}
}
