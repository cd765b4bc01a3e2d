package pridavo.beans.zz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class ZzExpediteNotifyAppBeanTest {

	@Test
	void anActiveConfigurationSendsItsTestMailAndKeepsItsReportOnlyWithAnAttachment() throws Exception {
		WebApp.sql("insert into ZZ_EXPEDITE_NOTIFY (ZZ_EXPEDITE_NOTIFYID, DESCRIPTION, STATUS, CONTAINS_ATTACHMENT, EXCEL_ID, IS_TEST_SEND, MAILFROM, MAILTO, TEST_MAILTO, CONTENT)"
				+ " values (?,?,?,?,?,?,?,?,?,?)", 6901, "催料69", "DRAFT", "EXCEL", "RPT69", 1, "mx@69", "buyer@69", "tester@69", "請儘速交料69");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_EXPEDITE_NOTIFY", "uniqueid", "6901");
		assertTrue(ui.fire("EXECUTE_FOR_TEST", null).contains("message: 發信配置「催料69」狀態需為 ACTIVE，方可執行！"));

		WebApp.sql("update ZZ_EXPEDITE_NOTIFY set STATUS='ACTIVE' where ZZ_EXPEDITE_NOTIFYID=6901");
		ui.event("event", "loadapp", "value", "ZZ_EXPEDITE_NOTIFY", "uniqueid", "6901");
		assertTrue(ui.fire("EXECUTE_FOR_TEST", null).contains("warning: 測試發信配置 結束！"));
		String mail;
		try (Stream<Path> mails = Files.list(Paths.get("target/mail"))) {
			mail = mails.map(p -> {
				try {
					return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}).filter(m -> m.contains("催料69")).findFirst().get();
		}
		assertTrue(mail.startsWith("From: mx@69\nTo: tester@69\nSubject: [測試] 催料69\n\n請儘速交料69") && mail.contains("RPT69"), mail);

		ui.set(null, "CONTAINS_ATTACHMENT", "NONE");
		ui.fire("SAVE", null);
		assertEquals(null, WebApp.value("select EXCEL_ID from ZZ_EXPEDITE_NOTIFY where ZZ_EXPEDITE_NOTIFYID=6901"));
	}
}
