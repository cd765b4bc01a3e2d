/*
 * Runs the test send of a ZZ_EXPEDITE_NOTIFY mail configuration and reads the mails written as
 * files under target/mail. Sending needs ACTIVE status. With CONTAINS_ATTACHMENT set to EXCEL it
 * also needs an existing ZZ_JSON_EXCEL report, whose rows become an .xlsx attachment named after
 * the report's fileName. A test send goes to TEST_MAILTO with [測試] before the subject.
 */
package pridavo.beans.zz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzExpediteNotifyAppBeanTest {

	/** The one mail of the configuration in target/mail, taken out of the folder. */
	private static String takeMail() throws Exception {
		// The folder is created first so Files.list works before any mail is written;
		// try-with-resources closes the stream, which holds the directory open.
		try (Stream<Path> mails = Files.list(Files.createDirectories(Paths.get("target/mail")))) {
			for (Path p : (Iterable<Path>) mails::iterator) {
				String mail = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				if (mail.contains("催料69")) {
					// Deleting the returned file lets the draining loop end and keeps later calls
					// from seeing the same mail twice.
					Files.delete(p);
					return mail;
				}
			}
		}
		return null;
	}

	@Test
	void anActiveConfigurationSendsItsTestMailWithItsReportOnlyWithAnAttachment() throws Exception {
		WebApp.sql("insert into ZZ_EXPEDITE_NOTIFY (ZZ_EXPEDITE_NOTIFYID, DESCRIPTION, STATUS, CONTAINS_ATTACHMENT, EXCEL_ID, IS_TEST_SEND, MAILFROM, MAILTO, TEST_MAILTO, CONTENT)"
				+ " values (?,?,?,?,?,?,?,?,?,?)", 6901, "催料69", "DRAFT", "EXCEL", "RPT69", 1, "mx@69", "buyer@69", "tester@69", "請儘速交料69");
		while (takeMail() != null)
			; // the mails of an earlier run
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_EXPEDITE_NOTIFY", "uniqueid", "6901");
		assertTrue(ui.fire("EXECUTE_FOR_TEST", null).contains("message: 發信配置「催料69」狀態需為 ACTIVE，方可執行！"));

		WebApp.sql("update ZZ_EXPEDITE_NOTIFY set STATUS='ACTIVE' where ZZ_EXPEDITE_NOTIFYID=6901");
		ui.event("event", "loadapp", "value", "ZZ_EXPEDITE_NOTIFY", "uniqueid", "6901");
		// Once the configuration is active, the missing report RPT69 stops the send before any
		// mail is written, as the null from takeMail confirms.
		assertTrue(ui.fire("EXECUTE_FOR_TEST", null).contains("message: 附件報表錯誤，EXCEL_ID不存在 (RPT69)"));
		assertEquals(null, takeMail());

		WebApp.sql("insert into WORKORDER (WORKORDERID, WONUM, DESCRIPTION) values (?,?,?)", 6902, "W6902", "缺料一");
		WebApp.sql("insert into ZZ_JSON_EXCEL (ZZ_JSON_EXCELID, EXCEL_ID, NAME, JSONCONFIG) values (?,?,?,?)", 6903, "RPT69", "催料報表",
				"{\"fileName\":\"催料清單\",\"sql\":\"select WONUM, DESCRIPTION from WORKORDER where WONUM like 'W69%'\","
						+ "\"columns\":[{\"field\":\"WONUM\",\"title\":\"工單\"},{\"field\":\"DESCRIPTION\",\"title\":\"說明\"}]}");
		// The report SQL matches only W6902, so the sheet holds the title row and one record row.
		String shown = ui.fire("EXECUTE_FOR_TEST", null);
		assertTrue(shown.contains("warning: 測試發信配置 結束！"), shown);
		String mail = takeMail();
		assertTrue(mail.startsWith("From: mx@69\nTo: tester@69\nSubject: [測試] 催料69\n") && mail.contains("\n\n請儘速交料69\n")
				&& mail.contains("Content-Disposition: attachment; filename=\"催料清單.xlsx\""), mail);
		// The attachment body runs from the blank line after its "base64" header to the last
		// boundary line; the MIME decoder accepts the line breaks inside it.
		String encoded = mail.substring(mail.indexOf("base64\n\n") + 8, mail.lastIndexOf("\n--"));
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded))).getSheetAt(0);
		assertEquals("工單 W6902 缺料一", sheet.getRow(0).getCell(0) + " " + sheet.getRow(1).getCell(0) + " " + sheet.getRow(1).getCell(1));

		ui.set(null, "CONTAINS_ATTACHMENT", "NONE");
		ui.fire("EXECUTE_FOR_TEST", null);
		// With CONTAINS_ATTACHMENT set to NONE, the mail is only the headers, a blank line and
		// CONTENT.
		assertEquals("From: mx@69\nTo: tester@69\nSubject: [測試] 催料69\n\n請儘速交料69\n", takeMail());
		ui.fire("SAVE", null);
		// Saving with NONE also clears the stored EXCEL_ID.
		assertEquals(null, WebApp.value("select EXCEL_ID from ZZ_EXPEDITE_NOTIFY where ZZ_EXPEDITE_NOTIFYID=6901"));
	}
}
