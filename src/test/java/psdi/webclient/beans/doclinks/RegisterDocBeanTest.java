/*
 * Drives the adddoclinks attachment dialog through Ui on SR records (opening it, uploading files,
 * executing and saving) and then checks the DOCLINKS rows and the files written under
 * target/DOCLINKS. It also covers the checks that refuse a file name or type, a plain link typed
 * in by path, a user without the add right, and cancel.
 */
package psdi.webclient.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class RegisterDocBeanTest {

	@Test
	void severalUploadedFilesBecomeAttachmentsOfTheRecord() throws Exception {
		Ui ui = WebApp.mocRequest(6110);
		ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");
		ui.upload(new String[] { "plan61.pdf", "memo61.txt" }, "P".getBytes(), "M".getBytes());
		ui.fire("execute", "adddoclinks");
		ui.fire("SAVE", null);

		// Each file gets its own row in upload order, and the pdf is typed 1規劃草案 while the txt is
		// typed 0一般, so the type differs per file.
		assertEquals("plan61.pdf 1規劃草案,memo61.txt 0一般",
				WebApp.value("select listagg(URLNAME || ' ' || DOCTYPE, ',') within group (order by DOCLINKSID) from DOCLINKS where OWNERTABLE='SR' and OWNERID=6110"));
		assertEquals("P", new String(Files.readAllBytes(Paths.get("target/DOCLINKS/plan61/plan61.pdf"))));
		assertTrue(WebApp.value("select NEWURLNAME from DOCLINKS where URLNAME='memo61.txt'").toString().endsWith("memo61.txt"));
	}

	@Test
	void badFileNamesAndTypesAreRefused() throws Exception {
		Ui ui = WebApp.mocRequest(6120);
		ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks", "control", "attach_plan");
		ui.upload(new String[] { "a#b.pdf" }, "x".getBytes());
		// Each refusal is checked with one execute after a fresh upload: a # in the name, a
		// leading ~, then an exe type.
		assertTrue(ui.fire("execute", "adddoclinks").contains("message: 檔案名稱不可含有字元 #"));
		ui.upload(new String[] { "~draft.pdf" }, "x".getBytes());
		assertTrue(ui.fire("execute", "adddoclinks").contains("message: 檔案名稱不可以 ~ 開頭"));
		ui.upload(new String[] { "run61.exe" }, "x".getBytes());
		assertTrue(ui.fire("execute", "adddoclinks").contains("message: 不允許的檔案類型 exe"));
		// The refused exe must not reach the disk.
		assertFalse(Files.exists(Paths.get("target/DOCLINKS/plan61/run61.exe")));
		ui.upload(new String[] { "pack61.zip" }, "x".getBytes());
		// A zip passes the type check, but not when it is to be printed through the link.
		ui.set("adddoclinks", "PRINTTHRULINK", "Y");
		assertTrue(ui.fire("execute", "adddoclinks").contains("message: 此檔案類型無法隨連結列印"));
	}

	@Test
	void anOkWithoutAFileEndsOnABlankPathAndLinksATypedOne() throws Exception {
		Ui ui = WebApp.mocRequest(6140);
		ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks");
		// Executing with no file chosen raises no message.
		String shown = ui.fire("execute", "adddoclinks");
		assertFalse(shown.contains("message:"), shown);
		ui.set("adddoclinks", "UPLOAD", "N");
		ui.set("adddoclinks", "URLNAME", "/srv/docs/Spec61.pdf");
		ui.fire("execute", "adddoclinks");
		ui.fire("SAVE", null);

		// A linked path keeps URLNAME as typed, while NEWURLNAME keeps only the file name after
		// ./.
		assertEquals("./Spec61.pdf", WebApp.value("select NEWURLNAME from DOCLINKS where OWNERID=6140 and URLNAME='/srv/docs/Spec61.pdf'"));
	}

	@Test
	void aUserWithoutTheAddOptionIsRefusedTheDialog() throws Exception {
		WebApp.mocRequest(6145);
		WebApp.user("DL6145", "D61");
		Ui ui = new Ui("DL6145", null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", "6145");
		// User DL6145 can load the record but is refused the dialog with the permission message.
		assertTrue(ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks").contains("message: 您沒有執行此動作的權限"));
	}

	@Test
	void theDialogStartsOnANewAttachmentThatCancelDrops() throws Exception {
		Ui ui = WebApp.mocRequest(6130);
		String shown = ui.event("event", "opendialog", "value", "adddoclinks", "targetid", "adddoclinks");
		// The new attachment starts on the owner record, with 0一般 as its type and MOCRQ as its
		// application.
		assertTrue(shown.contains("OWNERTABLE=SR OWNERID=6130 DOCTYPE=0一般"), shown);
		assertTrue(shown.contains("APP=MOCRQ"), shown);

		// Cancel drops that new row, leaving the dialog's row list empty.
		assertTrue(ui.fire("cancelDialog", "adddoclinks").contains("rows adddoclinks:\n"));
	}
}
