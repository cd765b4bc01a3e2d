/*
 * Tests service-request behaviour across ZZ_REPNIKRQ, TA_CPC, SR_CPC and PLUSGLOC. A leak request
 * is refused while its location has an open request, unless saved through
 * savewithoutalreadyreportedcheck, and it can open at most one MOC request. Saving a turnaround
 * request builds group PMs and routes from the marked stops. The SR list has open, closed and all
 * searches, and a request can be created from a location.
 */
package pridavo.beans.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

class CustTicketAppBeanTest {

	@Test
	void aLeakRequestIsRefusedWhileTheLocationHasAnOpenOne() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, LOCATION) values (?,?,?,?)", 9301, "S930", "NEW", "LK93");
		// LK93 has an open request and LK94 only a closed one.
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, LOCATION) values (?,?,?,?)", 9302, "S931", "CLOSED", "LK94");
		Ui ui = new Ui("SYSADMIN", "ZZ_REPNIKRQ");
		ui.fire("INSERT", null);
		ui.set(null, "LOCATION", "LK94");
		assertTrue(!ui.fire("SAVE", null).contains("message:"));
		ui.fire("INSERT", null);
		ui.set(null, "LOCATION", "LK93");
		assertTrue(ui.fire("SAVE", null).contains("message: 此位置已有未結案的服務申請"));
		// The refusal leaves LK93 with its one original request.
		assertEquals(1L, WebApp.value("select count(*) from SR where LOCATION='LK93'"));

		ui.fire("savewithoutalreadyreportedcheck", null);
		// This event saves the pending request despite the open one, so LK93 now has two.
		assertEquals(2L, WebApp.value("select count(*) from SR where LOCATION='LK93'"));
	}

	@Test
	void aLeakRequestOpensOneMocRequest() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, LOCATION) values (?,?,?,?)", 9311, "S932", "NEW", "LK95");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_REPNIKRQ", "uniqueid", "9311");

		assertTrue(ui.fire("CREATEMOC", null).contains("warning: 已建立MOC申請單"));
		// The MOC request is an SR with F_APPNAME MOCRQ, linked back by ZZ_MOC_REPNIKRQ_ID to
		// TICKETID S932. The second CREATEMOC is refused, and a single request remains.
		assertEquals("ZZ_REPNIKRQ", WebApp.value("select CLASS from SR where F_APPNAME='MOCRQ' and ZZ_MOC_REPNIKRQ_ID='S932' and ZZ_MOC_ISNIKCHG=1"));
		assertTrue(ui.fire("CREATEMOC", null).contains("message:  已開過MOC申請單！。"));
		assertEquals(1L, WebApp.value("select count(*) from SR where ZZ_MOC_REPNIKRQ_ID='S932'"));
	}

	@Test
	void savingATurnaroundRequestKeepsTheGroupPmsOfItsMarkedStops() throws Exception {
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS) values (?,?,?)", 9321, "S933", "NEW");
		WebApp.sql("insert into ZZ_SRTA (ZZ_SRTAID, TICKETID, PMNUM) values (?,?,?)", 9322, "S933", "115-TD93-A01");
		WebApp.sql("insert into PM (PMID, PMNUM, ROUTE, STATUS) values (?,?,?,?)", 9323, "115-TD93-A01", "R93", "DRAFT");
		WebApp.sql("insert into ROUTES (ROUTESID, ROUTE) values (?,?)", 9324, "R93");
		// Stop 1 is marked for scaffold only and stop 2 for both scaffold and paint.
		WebApp.sql("insert into ROUTE_STOP (ROUTE_STOPID, ROUTE, STOPSEQUENCE, LOCATION, ZZ_SCAFFOLD, ZZ_PAINT) values (?,?,?,?,?,?)", 9325, "R93", 1, "L931", "Y", null);
		WebApp.sql("insert into ROUTE_STOP (ROUTE_STOPID, ROUTE, STOPSEQUENCE, LOCATION, ZZ_SCAFFOLD, ZZ_PAINT) values (?,?,?,?,?,?)", 9326, "R93", 2, "L932", "Y", "Y");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "TA_CPC", "uniqueid", "9321");

		ui.fire("SAVE", null);
		assertEquals("ACTIVE", WebApp.value("select STATUS from PM where PMNUM='115-TD93-A01'"));
		// The ZZ_SRTA count grows from 1 to 4. The checks below name the 保溫 PM, which has its own
		// route and the plant segment TD93 as LOCATION, and the 搭架 and 油漆 routes.
		assertEquals(4L, WebApp.value("select count(*) from ZZ_SRTA where TICKETID='S933'"));
		assertEquals("TA", WebApp.value("select F_WORKTYPE from PM where PMNUM='115-TD93-保溫' and ROUTE='115-TD93-保溫' and LOCATION='TD93'"));
		assertEquals(2L, WebApp.value("select count(*) from ROUTE_STOP where ROUTE='115-TD93-搭架'"));
		// A copied stop is renumbered from 1 within its group route, and ZZ_FROM_ID records the
		// source as route, underscore, sequence; for example, R93 stop 2 becomes R93_2.
		assertEquals("L932", WebApp.value("select LOCATION from ROUTE_STOP where ROUTE='115-TD93-油漆' and ZZ_FROM_ID='R93_2' and STOPSEQUENCE=1"));

		WebApp.sql("update ROUTE_STOP set ZZ_SCAFFOLD=null where ROUTE_STOPID=9325");
		ui.event("event", "loadapp", "value", "TA_CPC", "uniqueid", "9321");
		ui.fire("SAVE", null);
		// After stop 1 loses its scaffold mark, saving again leaves 搭架 with only R93_2, renumbered
		// to 1.
		assertEquals("R93_2 1", WebApp.value("select ZZ_FROM_ID || ' ' || STOPSEQUENCE from ROUTE_STOP where ROUTE='115-TD93-搭架'"));

		WebApp.sql("insert into ZZ_SRTA (ZZ_SRTAID, TICKETID, PMNUM) values (?,?,?)", 9327, "S933", "115-TD94-A01");
		ui.event("event", "loadapp", "value", "TA_CPC", "uniqueid", "9321");
		// 115-TD94-A01 differs in the plant part from 115-TD93-A01, so saving is refused. 1159 has
		// no year-plant-code parts and is refused on format.
		assertTrue(ui.fire("SAVE", null).contains("且年份、工場需相同"));
		WebApp.sql("update ZZ_SRTA set PMNUM='1159' where ZZ_SRTAID=9327");
		ui.event("event", "loadapp", "value", "TA_CPC", "uniqueid", "9321");
		assertTrue(ui.fire("SAVE", null).contains("需符合格式(年份-工場-代號)"));
	}

	@Test
	void theListOpensOnOpenRequestsAndTheClosedSearchListsTheUsersDepartment() throws Exception {
		// TK93 belongs to RD93. S934 is closed in RD93, S935 is closed in RD94 and S936 is open in
		// RD93.
		WebApp.user("TK93", "RD93");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, F_OWNERDEPT) values (?,?,?,?)", 9331, "S934", "CLOSED", "RD93");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, F_OWNERDEPT) values (?,?,?,?)", 9332, "S935", "CLOSED", "RD94");
		WebApp.sql("insert into SR (TICKETUID, TICKETID, STATUS, F_OWNERDEPT) values (?,?,?,?)", 9333, "S936", "NEW", "RD93");
		Ui ui = new Ui("TK93", "SR_CPC");

		String shown = ui.fire("refreshTable", "results_showlist");
		// The default list shows the open S936 and not the closed S934. SEARCH_CLS shows only the
		// closed requests of the user's department, and SEARCH_ALL shows the others.
		assertTrue(shown.contains("TICKETID=S936 ") && !shown.contains("TICKETID=S934 "), shown);
		shown = ui.fire("SEARCH_CLS", "results_showlist");
		assertTrue(shown.contains("TICKETID=S934 "), shown);
		assertTrue(!shown.contains("TICKETID=S935 ") && !shown.contains("TICKETID=S936 "), shown);
		shown = ui.fire("SEARCH_ALL", "results_showlist");
		assertTrue(shown.contains("TICKETID=S935 ") && shown.contains("TICKETID=S936 "), shown);
	}

	@Test
	void aRequestReportedOnALocationOpensInTheServiceRequests() throws Exception {
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION) values (?,?)", 9351, "LC93");
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "PLUSGLOC", "uniqueid", "9351");
		ui.event("event", "opendialog", "value", "CREATESR_DLG", "targetid", "CREATESR");
		ui.set("CREATESR", "DESCRIPTION", "漏93");

		String shown = ui.fire("execute", "CREATESR");
		Object uid = WebApp.value("select TICKETUID from SR where LOCATION='LC93' and DESCRIPTION='漏93'");
		// The returned URL opens SR_CPC on the new request's TICKETUID, found by its location and
		// description.
		assertTrue(shown.contains("url: /maximo/ui/maximo.jsp?event=loadapp&value=SR_CPC&uniqueid=" + uid + "\n"), shown);
	}
}
