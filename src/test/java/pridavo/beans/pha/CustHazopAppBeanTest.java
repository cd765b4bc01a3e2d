/*
 * Covers HAZOP studies through Ui events: save validation, the study number, and node numbers
 * built from PHA_NO. It also covers addrow numbering in the failure and cause tables, and saving
 * the detail grid sent as JSON. That JSON names its node by ZZ_HAZOP_REC_NODEID, and each entry in
 * mboItems becomes failure, cause and impact rows under that node. The grid is stored only when it
 * arrives through setSaveEnabled before SAVE.
 */
package pridavo.beans.pha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** HAZOP studies: their numbers and supervisor, nodes, numbered failures and causes, and the grid saved from JSON. */
class CustHazopAppBeanTest {

	@Test
	void aSavedStudyGetsItsNumberSupervisorAndNodeNumbers() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, F_OWNERDEPT) values (?,?,?)", 7401, "U74", "D74");
		WebApp.sql("insert into PERSON (PERSONUID, PERSONID, DEPARTMENT, F_DEPT) values (?,?,?,?)", 7402, "BOSS74", "工場長", "D74");
		Ui ui = new Ui("SYSADMIN", "ZZ_HAZOP");
		ui.fire("INSERT", null);
		ui.set(null, "PHA_YEAR", "一一五");
		// A PHA_YEAR that is not numeric blocks the save.
		assertTrue(ui.fire("SAVE", null).contains("message:  錯誤：「年度(民國年)」需填入數值！"));
		ui.set(null, "PHA_YEAR", "99");
		assertTrue(ui.fire("SAVE", null).contains("message:  錯誤：需填入「工場」！"));
		ui.set(null, "LOCATION4", "U74");
		ui.fire("SAVE", null);
		// The number starts with PHA and today's yyMMdd, and ends with the year padded to three
		// digits (99 becomes 099) and the plant location.
		String phaNo = "PHA" + new SimpleDateFormat("yyMMdd").format(new Date());
		Object saved = WebApp.value("select PHA_NO from ZZ_HAZOP_REC where LOCATION4='U74' and SUPERVISOR='BOSS74'");
		assertTrue(String.valueOf(saved).startsWith(phaNo) && String.valueOf(saved).endsWith("-099-U74"), String.valueOf(saved));

		ui.fire("addrow", "HAZOP_NODE_TABLE");
		ui.set("HAZOP_NODE_TABLE", "NODE_NO", "N74");
		ui.fire("SAVE", null);
		// A node's HAZOP_NO is the study's PHA_NO, a hyphen, and NODE_NO.
		assertEquals(saved + "-N74", WebApp.value("select HAZOP_NO from ZZ_HAZOP_REC_NODE where PHA_NO=?", saved));
	}

	@Test
	void failuresAndCausesAreNumberedAndTheGridIsSavedUnderItsNode() throws Exception {
		WebApp.sql("insert into ZZ_HAZOP_REC (ZZ_HAZOP_RECID, PHA_NO, PHA_YEAR, LOCATION4, SUPERVISOR) values (?,?,?,?,?)", 7411, "PHA7411", "115", "U74", "X");
		WebApp.sql("insert into ZZ_HAZOP_REC_NODE (ZZ_HAZOP_REC_NODEID, PHA_NO, NODE_NO, HAZOP_NO, NODE_DESC) values (?,?,?,?,?)", 7412, "PHA7411", "N1", "PHA7411-N1", "反應器");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_HAZOP", "uniqueid", "7411");
		ui.fire("refreshTable", "HAZOP_NODE_TABLE");
		ui.fire("addrow", "HAZOP_FAILURE_TABLE");
		// The second failure row is numbered with the node number and a two-digit sequence, so N1
		// gives N1-02.
		assertTrue(ui.fire("addrow", "HAZOP_FAILURE_TABLE").contains(" REC_SEQ=N1-02\n"));
		ui.fire("addrow", "HAZOP_CAUSE_TABLE");
		// Cause SEQ counts from 1, so the second row gets 2.
		assertTrue(ui.fire("addrow", "HAZOP_CAUSE_TABLE").contains(" SEQ=2\n"));
		assertTrue(ui.fire("getHazopRecNodeJsonString", "HazopRecDetailSectionDS").contains("\"HAZOP_NO\":\"PHA7411-N1\""));

		String grid = "{&quot;targetNodeId&quot;:7412,&quot;mboItems&quot;:[{&quot;isNew&quot;:true,&quot;REC_SEQ&quot;:&quot;N1-05&quot;,&quot;FAILURE_DESCRIPTION&quot;:&quot;流量過高&quot;,"
				+ "&quot;CASE_DESCRIPTION&quot;:&quot;閥&lt;故障&gt;&quot;,&quot;IMPACT_DESC&quot;:&quot;超壓&quot;,&quot;PROTECTIVE_DESC&quot;:&quot;安全閥&quot;,&quot;ISLOPA&quot;:true}]}";
		ui.event("event", "UPDATE_DATA", "targetid", "HazopRecDetailSectionDS", "value", grid);
		ui.fire("SAVE", null);
		// UPDATE_DATA followed by SAVE stores nothing from the grid.
		assertEquals(0L, WebApp.value("select count(*) from ZZ_HAZOP_REC_FAILURE where REC_SEQ='N1-05'"));
		// Sending the same payload through setSaveEnabled makes the next SAVE store it.
		ui.event("event", "setSaveEnabled", "targetid", "HazopRecDetailSectionDS", "value", grid);
		assertTrue(ui.fire("getHazopJsonString", "HazopRecDetailSectionDS").contains("\"REC_SEQ\":\"N1-05\""));
		ui.fire("SAVE", null);
		assertEquals("PHA7411-N1", WebApp.value("select HAZOP_NO from ZZ_HAZOP_REC_FAILURE where REC_SEQ='N1-05' and DESCRIPTION='流量過高'"));
		assertEquals("N1-05", WebApp.value("select REC_SEQ from ZZ_HAZOP_REC_CAUSE where DESCRIPTION='閥<故障>'"));
		// ISLOPA true in the JSON is stored as 1.
		assertEquals(1, WebApp.value("select ISLOPA from ZZ_HAZOP_REC_IMPACT where IMPACT_DESC='超壓' and PROTECTIVE_DESC='安全閥'"));
		// The two failure rows added with addrow earlier were also saved under node 7412.
		assertEquals(2L, WebApp.value("select count(*) from ZZ_HAZOP_REC_FAILURE where ZZ_HAZOP_REC_NODEID=7412 and REC_SEQ in ('N1-01', 'N1-02')"));
	}

	@Test
	void theGridIsSavedUnderTheRecordOnScreenAndAFailureNeedsNoCause() throws Exception {
		for (long uid : new long[] { 7421, 7422 })
			WebApp.sql("insert into ZZ_HAZOP_REC (ZZ_HAZOP_RECID, PHA_NO, PHA_YEAR, LOCATION4, SUPERVISOR) values (?,?,?,?,?)", uid, "PHA" + uid, "115", "U74", "X");
		WebApp.sql("insert into ZZ_HAZOP_REC_NODE (ZZ_HAZOP_REC_NODEID, PHA_NO, NODE_NO, HAZOP_NO) values (?,?,?,?)", 7423, "PHA7422", "N1", "PHA7422-N1");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_HAZOP", "uniqueid", "7422");

		// The study on screen is 7422, and node 7423 belongs to PHA7422. The first entry has no
		// CASE_DESCRIPTION.
		ui.event("event", "setSaveEnabled", "targetid", "HazopRecDetailSectionDS", "value", "{\"targetNodeId\":7423,\"mboItems\":["
				+ "{\"isNew\":true,\"REC_SEQ\":\"N1-07\",\"FAILURE_DESCRIPTION\":\"無原因\"},"
				+ "{\"isNew\":true,\"REC_SEQ\":\"N1-08\",\"FAILURE_DESCRIPTION\":\"溫度過高\",\"CASE_DESCRIPTION\":\"冷卻失效\"}]}");
		ui.fire("SAVE", null);
		// Both failures are stored, ordered by REC_SEQ, even the one without a cause.
		assertEquals("N1-07 無原因,N1-08 溫度過高",
				WebApp.value("select listagg(REC_SEQ || ' ' || DESCRIPTION, ',') within group (order by REC_SEQ) from ZZ_HAZOP_REC_FAILURE where ZZ_HAZOP_REC_NODEID=7423"));
		// Only N1-08 produced a cause row.
		assertEquals("N1-08", WebApp.value("select REC_SEQ from ZZ_HAZOP_REC_CAUSE where DESCRIPTION='冷卻失效'"));
	}
}
