/*
 * Tests linking documents to a pipeline: SELECTPID on SEARCH_PID writes one ZZ_RELATEDDOCLINKS row
 * for each ticked document.
 */
package pridavo.beans.searchpid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustSearchPIDBeanTest {

	@Test
	void theTickedDocumentsAreLinkedToThePipeline() throws Exception {
		WebApp.sql("insert into ZZ_PIPELINE (ZZ_PIPELINEID, LOCATION, TAG_ID) values (?,?,?)", 7101, "L71", "TAG71");
		WebApp.sql("insert into DOCLINKS (DOCLINKSID, OWNERTABLE, OWNERID, DOCUMENT) values (?,?,?,?)", 7102, "LOCATIONS", 1, "PID-71");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_PIPELINE", "uniqueid", "7101");
		ui.event("event", "opendialog", "value", "SEARCH_PID_DLG", "targetid", "SEARCH_PID");
		// The ticked document is the DOCLINKS row with id 7102, owned by a LOCATIONS record.
		ui.tick("SEARCH_PID", 7102);

		ui.fire("SELECTPID", "SEARCH_PID");
		// The link keeps the doclink id as the string '7102', the pipeline's TAG_ID and the
		// document name.
		assertEquals("PID-71", WebApp.value("select DOCUMENT_RECORDKEY from ZZ_RELATEDDOCLINKS where DOC_RECORDKEY='7102' and PIPE_RECORDKEY='TAG71'"));
	}
}
