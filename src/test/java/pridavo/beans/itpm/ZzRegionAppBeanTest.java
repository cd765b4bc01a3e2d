/*
 * Exercises the ZZ_REGION_MAIN screen as SYSADMIN on a main location seeded with its regions, and
 * checks the PM, ROUTE_STOP, ZZ_REGIONLINE and ZZ_REGION rows after each action and SAVE. The
 * actions are syncing PMs and routes from item types, adding picked locations with serials,
 * copying foremen from team hours (CALWORK), and renaming a foreman. Region ids follow from the
 * main id: regions(uid, ...) makes the first region uid+1 with REGID R<uid+1>. That is why the
 * tests query R8402, R8432 or ZZ_REGIONID uid+1.
 */
package pridavo.beans.itpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import pridavo.Ui;
import pridavo.WebApp;

/** Inspection regions: PMs and routes synced from them, their locations, teams and foremen. */
class ZzRegionAppBeanTest {

	/** A main location with regions of these teams, opened on /ui. */
	private static Ui regions(long uid, String everyform, String... teams) throws Exception {
		// Makes main location U<uid> with REGIONMID RM<uid>. Region i gets id uid+1+i, REGID R<id>
		// and name 區<i>, so for 8401 with one team the only region is 8402, named 區0.
		WebApp.sql("insert into ZZ_REGION_MAIN (ZZ_REGION_MAINID, REGIONMID, LOCATION, EVERYFORM) values (?,?,?,?)", uid, "RM" + uid, "U" + uid, everyform);
		for (int i = 0; i < teams.length; i++)
			WebApp.sql("insert into ZZ_REGION (ZZ_REGIONID, REGID, REGIONMID, NAME, AREATEAM) values (?,?,?,?,?)", uid + 1 + i, "R" + (uid + 1 + i), "RM" + uid,
					"區" + i, teams[i]);
		Ui ui = new Ui("SYSADMIN", null);
		ui.event("event", "loadapp", "value", "ZZ_REGION_MAIN", "uniqueid", String.valueOf(uid));
		return ui;
	}

	/**
	 * The location's classification is reached through CLASSSTRUCTUREID CS<uid>. Its
	 * CLASSIFICATIONID is what the item types' CLASS_DESC is compared with below.
	 */
	private static void location(long uid, String location, String classId) throws Exception {
		WebApp.sql("insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID, CLASSIFICATIONID) values (?,?,?)", uid, "CS" + uid, classId);
		WebApp.sql("insert into LOCATIONS (LOCATIONSID, LOCATION, DESCRIPTION, CLASSSTRUCTUREID, SITEID) values (?,?,?,?,'M70')", uid, location, "設備" + uid, "CS" + uid);
	}

	@Test
	void syncingMakesARouteAndPmARegionForMultiTypesAndAPmALocationForTheOthers() throws Exception {
		Ui ui = regions(8401, "A_month", "T1");
		location(8411, "L8411", "PIPE01");
		location(8412, "L8412", "PU02");
		location(8413, "L8413", "PU01");
		// Three lines of region R8402 with serials line - 8410, that is 1, 2 and 3.
		for (long line : new long[] { 8411, 8412, 8413 })
			WebApp.sql("insert into ZZ_REGIONLINE (ZZ_REGIONLINEID, REGID, SERIAL, LOCATION) values (?,?,?,?)", line, "R8402", line - 8410, "L" + line);
		// 管84 is a multi type for PIPE01 with route postfix PIPE. 轉84 is single, and the asserts
		// show its CLASS_DESC matches L8412 (PU02) but not L8413 (PU01).
		WebApp.sql("insert into ZZ_ITPM_TYPE (ZZ_ITPM_TYPEID, NAME, JPNUM, CLASS_DESC, IS_MULTI, ROUTE_POSTFIX) values (?,?,?,?,?,?)", 8421, "管84", "JP84P", "PIPE01", 1, "PIPE");
		WebApp.sql("insert into ZZ_ITPM_TYPE (ZZ_ITPM_TYPEID, NAME, JPNUM, CLASS_DESC, IS_MULTI) values (?,?,?,?,?)", 8422, "轉84", "JP84R", "PU(!=PU01),XX", 0);

		ui.fire("SYNC_PM", null);
		ui.fire("SAVE", null);
		// The multi type gives one route, named main location_region name_postfix (U8401_區0_PIPE),
		// whose stop 1 is L8411 carrying JP84P. It also gives a region PM named after the route
		// plus _01_M. The single type gives a monthly PM per location, L8412_01_M, and L8413 gets
		// none.
		assertEquals("JP84P", WebApp.value("select ZZ_JPNUM from ROUTE_STOP where ROUTE='U8401_區0_PIPE' and LOCATION='L8411' and STOPSEQUENCE=1"));
		assertEquals("U8401_區0_PIPE", WebApp.value("select ROUTE from PM where PMNUM='U8401_區0_PIPE_01_M' and ZZ_REGID='R8402' and JPNUM='JP84P'"));
		assertEquals("JP84R", WebApp.value("select JPNUM from PM where PMNUM='L8412_01_M' and FREQUNIT='MONTHS'"));
		assertEquals(0L, WebApp.value("select count(*) from PM where LOCATION='L8413'"));

		// Without ROUTE_POSTFIX the sync stops with a message naming type 管84. Both types are then
		// deleted.
		WebApp.sql("update ZZ_ITPM_TYPE set ROUTE_POSTFIX=null where ZZ_ITPM_TYPEID=8421");
		assertTrue(ui.fire("SYNC_PM", null).contains("message: 未設定程序書「管84」的設備群組名稱，無法同步對應的Route"));
		WebApp.sql("delete from ZZ_ITPM_TYPE where ZZ_ITPM_TYPEID in (8421, 8422)");
	}

	@Test
	void pickedLocationsJoinTheRegionOnceWithTheNextSerials() throws Exception {
		Ui ui = regions(8431, "A_month", "T1");
		location(8441, "L8441", "PIPE01");
		location(8442, "L8442", "PIPE01");
		// L8441 is already in region R8432 at serial 5.
		WebApp.sql("insert into ZZ_REGIONLINE (ZZ_REGIONLINEID, REGID, SERIAL, LOCATION) values (?,?,?,?)", 8443, "R8432", 5, "L8441");
		ui.fire("refreshTable", "ZZ_REGIONLINE_TABLE");
		ui.event("event", "opendialog", "value", "SELECT_LOC_DLG", "targetid", "SELECT_LOC_TABLE");
		// Both locations are ticked, including L8441, which is already in the region.
		ui.tick("SELECT_LOC_TABLE", 8441);
		ui.tick("SELECT_LOC_TABLE", 8442);

		ui.fire("SELECT_MULTI_LOC", null);
		// Only L8442 is added, at serial 6 after the existing 5, so the next blank row offers 7
		// and L8441 stays a single line.
		assertTrue(ui.fire("addrow", "ZZ_REGIONLINE_TABLE").contains(" SERIAL=7\n"));
		ui.fire("SAVE", null);
		assertEquals(6, WebApp.value("select SERIAL from ZZ_REGIONLINE where REGID='R8432' and LOCATION='L8442' and SITEID='M70'"));
		assertEquals(1L, WebApp.value("select count(*) from ZZ_REGIONLINE where LOCATION='L8441'"));
	}

	@Test
	void teamsGiveTheirForemenForEachPeriodKind() throws Exception {
		// The ROC year is the calendar year minus 1911. In odd ROC years the half-year foremen
		// come from HALFYEAR_1 and _2, in even years from _3 and _4. Yearly foremen use Y(rocYear
		// % 4 + 1), so 115 gives H1, H1, H2 and Y4.
		int rocYear = Calendar.getInstance().get(Calendar.YEAR) - 1911;
		// Each row lists the period kind, then the expected FOREMAN01, FOREMAN02 and FOREMAN12.
		// For monthly and seasonal teams FOREMAN12 takes MONTH_4 and SEASON_4.
		String[][] expected = { { "A_month", "M1", "M2", "M4" }, { "B_season", "S1", "S1", "S4" },
				{ "C_halfyear", rocYear % 2 == 1 ? "H1" : "H3", rocYear % 2 == 1 ? "H1" : "H3", rocYear % 2 == 1 ? "H2" : "H4" },
				{ "D_year", "Y" + (rocYear % 4 + 1), "Y" + (rocYear % 4 + 1), "Y" + (rocYear % 4 + 1) } };
		long uid = 8451;
		for (String[] form : expected) {
			Ui ui = regions(uid, form[0], "T" + uid);
			// Every hours column holds its own name, so each assert shows which column a FOREMAN
			// field was copied from.
			WebApp.sql("insert into ZZ_REGION_HOURS (ZZ_REGION_HOURSID, REGIONMID, AREATEAM, MONTH_1, MONTH_2, MONTH_4, SEASON_1, SEASON_4, HALFYEAR_1, HALFYEAR_2,"
					+ " HALFYEAR_3, HALFYEAR_4, YEAR_1, YEAR_2, YEAR_3, YEAR_4) values (?,?,?,'M1','M2','M4','S1','S4','H1','H2','H3','H4','Y1','Y2','Y3','Y4')",
					uid + 5, "RM" + uid, "T" + uid);
			// CALWORK only asks first; the yes answer applies the copy and SAVE stores it.
			assertTrue(ui.fire("CALWORK", null).contains("question: 是否更新分工區域的班級？"));
			ui.event("event", "answer", "value", "yes");
			ui.fire("SAVE", null);
			assertEquals(form[1], WebApp.value("select FOREMAN01 from ZZ_REGION where ZZ_REGIONID=?", uid + 1), form[0]);
			assertEquals(form[2], WebApp.value("select FOREMAN02 from ZZ_REGION where ZZ_REGIONID=?", uid + 1), form[0]);
			assertEquals(form[3], WebApp.value("select FOREMAN12 from ZZ_REGION where ZZ_REGIONID=?", uid + 1), form[0]);
			// Moves on to the next block of 10 ids, so each period kind gets its own main
			// location, region and hours row.
			uid += 10;
		}
	}

	@Test
	void teamsMustAllBeKnownAndAnExtraTeamStillAllowsTheUpdate() throws Exception {
		// The second region's team is a single space, which counts as unassigned and is reported
		// as one region.
		Ui ui = regions(8501, "A_month", "T1", " ");
		assertTrue(ui.fire("CALWORK", null).contains("message: 尚有 1 個區域未分配到組別，請將區域填入組別！"));
		// Region 8503 now has team T2, but only T1 has hours, so CALWORK refuses because a region
		// names a team that has no hours row.
		WebApp.sql("update ZZ_REGION set AREATEAM='T2' where ZZ_REGIONID=8503");
		WebApp.sql("insert into ZZ_REGION_HOURS (ZZ_REGION_HOURSID, REGIONMID, AREATEAM, MONTH_1) values (?,?,?,?)", 8511, "RM8501", "T1", "甲85");
		ui.event("event", "loadapp", "value", "ZZ_REGION_MAIN", "uniqueid", "8501");
		assertTrue(ui.fire("CALWORK", null).contains("message: 分派區域中含有未建立之組別！"));

		// T3 has hours but no region. That extra team only raises a question: no leaves FOREMAN01
		// null, and yes fills region 8502 from T1's MONTH_1 (甲85).
		WebApp.sql("insert into ZZ_REGION_HOURS (ZZ_REGION_HOURSID, REGIONMID, AREATEAM, MONTH_1) values (?,?,?,?)", 8512, "RM8501", "T2", "乙85");
		WebApp.sql("insert into ZZ_REGION_HOURS (ZZ_REGION_HOURSID, REGIONMID, AREATEAM, MONTH_1) values (?,?,?,?)", 8513, "RM8501", "T3", "丙85");
		ui.event("event", "loadapp", "value", "ZZ_REGION_MAIN", "uniqueid", "8501");
		assertTrue(ui.fire("CALWORK", null).contains("question: 尚有未安排的組別，是否更新？"));
		ui.event("event", "answer", "value", "no");
		assertEquals(null, WebApp.value("select FOREMAN01 from ZZ_REGION where ZZ_REGIONID=8502"));
		ui.fire("CALWORK", null);
		ui.event("event", "answer", "value", "yes");
		ui.fire("SAVE", null);
		assertEquals("甲85", WebApp.value("select FOREMAN01 from ZZ_REGION where ZZ_REGIONID=8502"));
	}

	@Test
	void renamingAForemanRenamesHimOnEveryRegion() throws Exception {
		Ui ui = regions(8521, "A_month", "T1", "T2");
		// Both regions hold 王85 in FOREMAN01 and FOREMAN05 and 李85 in FOREMAN02. Only 王85 is
		// listed in the foreman table.
		WebApp.sql("update ZZ_REGION set FOREMAN01='王85', FOREMAN05='王85', FOREMAN02='李85' where REGIONMID='RM8521'");
		WebApp.sql("insert into ZZ_REGION_FORE (ZZ_REGION_FOREID, REGIONMID, NAME) values (?,?,?)", 8531, "RM8521", "王85");
		ui.event("event", "loadapp", "value", "ZZ_REGION_MAIN", "uniqueid", "8521");
		ui.fire("refreshTable", "ZZ_REGION_FORE_TABLE");

		// Renaming row 0 to 王大85 rewrites both matching columns on both regions and leaves 李85
		// untouched.
		ui.event("event", "setvalue", "targetid", "ZZ_REGION_FORE_TABLE", "row", "0", "attr", "NAME", "value", "王大85");
		ui.fire("SAVE", null);
		assertEquals(2L, WebApp.value("select count(*) from ZZ_REGION where REGIONMID='RM8521' and FOREMAN01='王大85' and FOREMAN05='王大85'"));
		assertEquals(2L, WebApp.value("select count(*) from ZZ_REGION where REGIONMID='RM8521' and FOREMAN02='李85'"));
	}
}
