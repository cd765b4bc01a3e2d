/*
 * Tests deleting a MOC request's attachment from the attachments table. The user needs SAVE on
 * MOCRQ through a group, or is told they lack permission and nothing is deleted. Without a
 * workflow transaction on the request, the user is asked and yes deletes. With one, a user outside
 * M70PSM only gets a warning, while an M70PSM member is asked and can delete.
 */
package pridavo.beans.doclinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustDocLinksControlBeanTest {

	/** A MOC request with one attachment made at the start of 2026, opened by the user. */
	private static Ui attachment(String userid, long ticketUid) throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID) values (?,?)", ticketUid, "MOC" + ticketUid);
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCTYPE, CREATEDATE) values (?,?,?,?,?)", ticketUid + 1, "SR", ticketUid, "1規劃草案",
				java.sql.Timestamp.valueOf("2026-01-01 08:00:00"));
		Ui ui = new Ui(userid, null);
		ui.event("event", "loadapp", "value", "MOCRQ", "uniqueid", String.valueOf(ticketUid));
		return ui;
	}

	/**
	 * Creates the user in D61, adds them to the group and grants that group SAVE on MOCRQ. Row ids
	 * come from the MAXSEQ sequence.
	 */
	private static void user(String userid, String group) throws Exception {
		WebApp.user(userid, "D61");
		WebApp.sql("insert into GROUPUSER (GROUPUSERID, GROUPNAME, USERID) values (next value for MAXSEQ, ?, ?)", group, userid);
		WebApp.sql("insert into APPLICATIONAUTH (APPLICATIONAUTHID, GROUPNAME, APP, OPTIONNAME) values (next value for MAXSEQ, ?, 'MOCRQ', 'SAVE')", group);
	}

	/**
	 * Going through Number accepts whatever numeric type the count is read as.
	 */
	private static long attachments(long ticketUid) throws Exception {
		return ((Number) WebApp.value("select count(*) from DOCLINKS where OWNERID=?", ticketUid)).longValue();
	}

	@Test
	void anAttachmentNotSubmittedIsDeletedOnYes() throws Exception {
		user("DL6180", "MOC6180");
		Ui ui = attachment("DL6180", 6180);

		assertTrue(ui.event("event", "instantdelete", "targetid", "attachments", "row", "0").contains("question: 確定要刪除此附件？"));
		ui.event("event", "answer", "value", "yes");
		assertEquals(0, attachments(6180));
	}

	@Test
	void withoutSaveAccessNothingIsDeleted() throws Exception {
		// The user is created without any group, so no SAVE grant applies.
		WebApp.user("DL6185", "D61");
		Ui ui = attachment("DL6185", 6185);

		assertTrue(ui.event("event", "instantdelete", "targetid", "attachments", "row", "0").contains("message: 您沒有執行此動作的權限"));
		assertEquals(1, attachments(6185));
	}

	@Test
	void aSubmittedAttachmentIsDeletedOnlyByAPsmAdmin() throws Exception {
		user("DL6190", "MOC6190");
		user("DL6191", "M70PSM");
		// Each request gets a workflow transaction for its ticket uid, dated after the attachment
		// was created, which puts it in the submitted case.
		for (long ticketUid : new long[] { 6192, 6195 })
			WebApp.sql("insert into WFTRANSACTION (TRANSID, OWNERTABLE, OWNERID, TRANSDATE) values (?,?,?,?)", ticketUid, "SR", ticketUid,
					java.sql.Timestamp.valueOf("2026-02-01 08:00:00"));

		Ui other = attachment("DL6190", 6192);
		// DL6190 has SAVE through MOC6190 but is not in M70PSM, so only a warning appears and the
		// attachment stays.
		assertTrue(other.event("event", "instantdelete", "targetid", "attachments", "row", "0").contains("warning: \u5448\u6838\u904e\u7684\u6a94\u6848"));
		assertEquals(1, attachments(6192));

		Ui admin = attachment("DL6191", 6195);
		// DL6191 is in M70PSM, so a confirmation question appears instead of the warning.
		assertTrue(admin.event("event", "instantdelete", "targetid", "attachments", "row", "0").contains("question: \u6b32\u522a\u9664\u7684\u6a94\u6848"));
		admin.event("event", "answer", "value", "yes");
		assertEquals(0, attachments(6195));
	}
}
