package pridavo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import pridavo.WebApp;

class MocDownloadlServletTest {

	@Test
	void zipsTheAttachmentsOfTheTicketAndSkipsTheMissingOnes() throws Exception {
		Path folder = Files.createDirectories(Paths.get("target/DOCLINKS/moc960"));
		Files.write(folder.resolve("草案.txt"), "draft".getBytes(StandardCharsets.UTF_8));
		Files.write(folder.resolve("with space.txt"), "spaced".getBytes(StandardCharsets.UTF_8));
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", 9601, "MOC960");
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9602, "\\DOCLINKS\\moc960\\草案.txt");
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9603, "/DOCLINKS/moc960/gone.txt");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9604, "SR", 9601, 9602, "1規劃草案");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9605, "SR", 9601, 9603, "2其他");
		WebApp.sql("insert into DOCINFO (DOCINFOID, URLNAME) values (?,?)", 9606, "/DOCLINKS/moc960/with space.txt");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE) values (?,?,?,?,?)", 9607, "SR", 9601, 9606, "3其他");

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(WebApp.get("/MocDownload.do?&searchStr=MOC960")));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("1規劃草案_草案.txt", entry.getName());
		assertEquals("draft", new Scanner(zip, "UTF-8").next());
		assertEquals("3其他_with space.txt", zip.getNextEntry().getName());
		assertEquals("spaced", new Scanner(zip, "UTF-8").next());
		assertEquals(null, zip.getNextEntry());
	}
}
